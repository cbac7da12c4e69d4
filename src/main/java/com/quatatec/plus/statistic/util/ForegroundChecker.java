/*
 * Returns true only when TimeUtils.getCurrentDate() equals the date stored under
 * xn_key_foreground_date. A missing key is read as the empty default.
 */
package com.quatatec.plus.statistic.util;

import android.text.TextUtils;

import com.quatatec.plus.statistic.core.LocalIdStore;

/**
 * 用户日区间活跃状态检测
 */
public final class ForegroundChecker {

    public static boolean isForegroundToday() {
        if (TextUtils.equals(TimeUtils.getCurrentDate(), LocalIdStore.getStorage().decodeString("xn_key_foreground_date", ""))) {
            return true;
        }
        return false;
    }
}
