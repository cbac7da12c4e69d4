/*
 * Lets the host add its own fields to uploaded events by filling the map it is handed.
 */
package com.quatatec.plus.statistic.observer;

import java.util.HashMap;

/**
 * Adds fields to the extra_event_map of every uploaded event; the event's own keys win.
 */
public interface AddParametersCallBack {

    void onAddEventParameters(HashMap<String, Object> map);
}
