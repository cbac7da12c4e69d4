/*
 * Content operations a host activity offers its fragments: add, replace, close all.
 */
package com.u8.sdk.base;

public interface FragmentOperateCallBack {
    void addFragment(AbsFragment fragment);
    void replaceFragment(AbsFragment fragment);
    void closeAllFragment();
}
