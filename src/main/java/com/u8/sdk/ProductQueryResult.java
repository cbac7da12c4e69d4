package com.u8.sdk;

/**
 * One product of the channel's product query; the game reads none of its fields.
 */
public class ProductQueryResult {
}
