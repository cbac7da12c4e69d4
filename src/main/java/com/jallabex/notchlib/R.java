package com.jallabex.notchlib;

public final class R {
    private R() {}
}
