/*
 * Resolves resources named by "R.type.name" strings at runtime through Resources.getIdentifier in
 * the app's own package.
 */
package com.u8.sdk.utils;

import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * Finds resources by name, written as in code: "R.type.name", for example "R.layout.u8_dialog".
 */
public class ResourceHelper {

    /**
     * Returns 0 when no such resource exists.
     */
    public static int getIdentifier(Context context, String name) {
        // For "R.layout.u8_dialog" the split gives R, layout, u8_dialog, so the type is parts[1]
        // and the name parts[2]; fewer than three dot-separated parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    public static View getViewByWindow(Window window, String idName) {
        return window.findViewById(getIdentifier(window.getContext(), idName));
    }
}
