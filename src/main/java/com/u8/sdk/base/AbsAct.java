/*
 * Abstract base for the SDK's host activities: each subclass supplies initView and loadData, and
 * this class itself never calls either.
 */
package com.u8.sdk.base;

import android.support.v4.app.FragmentActivity;

/**
 * Host activity for the SDK's pages: builds its views, then loads its content.
 */
public abstract class AbsAct extends FragmentActivity {

    protected abstract void initView();

    protected abstract void loadData();
}
