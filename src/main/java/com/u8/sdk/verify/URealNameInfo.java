/*
 * Immutable value holding whether the user passed real-name verification and an age;
 * U8InitListener.onRealnameResult carries it.
 */
package com.u8.sdk.verify;

/**
 * The user's real-name state: verified or not, and the age when verified.
 */
public class URealNameInfo {

    private final boolean realname;
    private final int age;

    public URealNameInfo(boolean realname, int age) {
        this.realname = realname;
        this.age = age;
    }

    public boolean isRealname() {
        return realname;
    }

    public int getAge() {
        return age;
    }
}
