/*
 * Single callback through which U8Platform.exitSDK hands exit to the game.
 */
package com.u8.sdk.platform;

/**
 * Told when the channel leaves the exit question to the game.
 */
public interface U8ExitListener {

    void onGameExit();
}
