/*
 * Callback an SDK adapter uses to run script in the game view and to report outcomes: onSdkEvent
 * takes one of the event-name constants below, a success flag and a message.
 */
package com.jallabex.base;

public interface SdkListener {

    public static final String LOGIN = "login";
    public static final String PAY = "pay";
    public static final String SDK_LOAD = "sdk_load";
    public static final String LOGOUT = "logout";
    public static final String EXIT = "exit";
    public static final String REAL_NAME = "real_name";

    public static final String EVT = "evt";

    public void runViewJS(String script);

    public void onSdkEvent(String event, Boolean isSuccess, String msg);
}
