package com.u8.sdk;

/**
 * An order of the channel's single-payment result; the game reads none of its fields.
 */
public class U8Order {
}
