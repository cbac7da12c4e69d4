/*
 * Keeps one dismiss callback per fragment class, keyed by class name, in a lazily created
 * singleton. showFragment stores callbacks here, a lookup by class returns the latest non-null
 * one, and clearCallBack drops them all.
 */
package com.u8.sdk.base;

import java.util.HashMap;

public class FragmentLifecycleManager {

    private HashMap<String, OnFragmentDismissCallBack> callBackHashMap = new HashMap<>();

    private static volatile FragmentLifecycleManager instance;

    public static FragmentLifecycleManager getInstance() {
        if (instance == null) {
            synchronized (FragmentLifecycleManager.class) {
                if (instance == null) {
                    instance = new FragmentLifecycleManager();
                }
            }
        }
        return instance;
    }

    private FragmentLifecycleManager() {

    }

    public OnFragmentDismissCallBack getDismissCallBack(Class<? extends AbsFragment> fragmentClass) {
        return callBackHashMap.get(fragmentClass.getName());
    }

    public void setDismissCallBack(Class<? extends AbsFragment> fragmentClass, OnFragmentDismissCallBack onFragmentDismissCallBack) {
        // Null is ignored, so this cannot unregister a callback; only clearCallBack removes
        // entries.
        if (onFragmentDismissCallBack != null) {
            callBackHashMap.put(fragmentClass.getName(), onFragmentDismissCallBack);
        }
    }

    public void clearCallBack() {
        callBackHashMap.clear();
    }

}
