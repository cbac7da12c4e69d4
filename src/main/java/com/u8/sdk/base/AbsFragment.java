/*
 * Base for SDK pages shown as support fragments. onCreateView inflates the subclass's layout,
 * passes it to initView and returns it. finish runs three steps in order: the subclass's
 * closeFragment, then the dismiss callback held by FragmentLifecycleManager, then closing the host
 * activity.
 */
package com.u8.sdk.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An SDK page: inflates getContentLayoutId and hands the view to initView. finish closes the
 * page's host activity.
 */
public abstract class AbsFragment extends Fragment {

    protected abstract int getContentLayoutId();

    protected abstract void initView(View contentView);

    protected abstract void closeFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false keeps the inflater from adding the view to container; the fragment manager
        // attaches the returned view itself.
        View contentView = inflater.inflate(getContentLayoutId(), container, false);
        initView(contentView);
        return contentView;
    }

    /**
     * Tells the dismiss callback stored for this page's class, then closes the host.
     */
    public void finish() {
        closeFragment();
        // The lookup key is the runtime subclass passed by getClass, not AbsFragment.
        OnFragmentDismissCallBack callBack = FragmentLifecycleManager.getInstance().getDismissCallBack(getClass());
        if (callBack != null) {
            callBack.onDismiss();
        }
        // getActivity gives null once the fragment is detached, and then no host is closed.
        Activity host = getActivity();
        if (host instanceof FragmentOperateCallBack) {
            ((FragmentOperateCallBack) host).closeAllFragment();
        } else if (host != null) {
            host.finish();
        }
    }
}
