/*
 * Guest-account plugin: tells whether the player is a guest and shows the upgrade prompt.
 */
package com.u8.sdk;

/**
 * Guest-account plugin used by U8Visitor.
 */
public interface IVisitor extends IPlugin {

    boolean isVisitor();

    void showUpgrade();
}
