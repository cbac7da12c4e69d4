/*
 * Shows one SDK fragment in an activity of its own, always stretched to fill the screen over a
 * dimmed backdrop. A static showFragment registers the fragment's dismiss callback with
 * FragmentLifecycleManager and starts this activity with the fragment's class name and arguments.
 * onCreate records the live instance, fades in the backdrop and adds the named fragment to the
 * content frame. The fragment can then add, replace or close content, and take over the back key.
 * While the activity exists, other code can reach it through getInstance.
 */
package com.u8.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.u8.sdk.utils.ResourceHelper;

import java.util.List;

/**
 * 全屏页面
 */
public class BackgroundFullAct extends AbsAct implements FragmentOperateCallBack {
    private static final String ARG_FRAGMENT_BUNDLE_PARAM = "fragment_bundle_data";
    private static final String ARG_FRAGMENT_CLASS_NAME_PARAM = "fragment_name_data";
    /**
     * Set through setSdkBackPressed; while it is null, back presses are ignored.
     */
    private BackHandledInterface backHandledInterface;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static volatile BackgroundFullAct instance;

    public static synchronized BackgroundFullAct getInstance() {
        return instance;
    }

    /**
     * Passes no dismiss callback, so one registered earlier for this class stays in place.
     */
    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass) {
        showFragment(activity, fragmentBundle, fragmentClass, null);
    }

    public void setSdkBackPressed(BackHandledInterface backPressed) {
        backHandledInterface = backPressed;
    }

    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass, OnFragmentDismissCallBack callBack) {
        // The callback is stored by class name before launch; the intent carries only the name and
        // the arguments.
        FragmentLifecycleManager.getInstance().setDismissCallBack(fragmentClass, callBack);
        Intent mIntent = new Intent(activity, BackgroundFullAct.class);
        mIntent.putExtra(ARG_FRAGMENT_BUNDLE_PARAM, fragmentBundle);
        mIntent.putExtra(ARG_FRAGMENT_CLASS_NAME_PARAM, fragmentClass.getName());
        activity.startActivity(mIntent);
        // No transition animation; the backdrop fade is the only one visible.
        activity.overridePendingTransition(0, 0);
    }

    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass, OnFragmentDismissCallBack callBack, int enterAnim, int exitAnim) {
        FragmentLifecycleManager.getInstance().setDismissCallBack(fragmentClass, callBack);
        Intent mIntent = new Intent(activity, BackgroundFullAct.class);
        mIntent.putExtra(ARG_FRAGMENT_BUNDLE_PARAM, fragmentBundle);
        mIntent.putExtra(ARG_FRAGMENT_CLASS_NAME_PARAM, fragmentClass.getName());
        activity.startActivity(mIntent);
        // Uses the caller's enter and exit animation resources instead.
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        // On the first touch of a gesture, the keyboard is hidden when the tap lies outside the
        // focused text field, and then the event is dispatched as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            handled = super.dispatchTouchEvent(ev);
        } else {
            // Later actions reach the window's views first and the activity's onTouchEvent only if
            // no view consumed them.
            handled = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference keeps getInstance from handing out a destroyed activity.
        instance = null;
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     *
     * @param v     Activity当前聚焦的View
     * @param event 事件分发对象
     * @return 是否隐藏键盘
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        boolean hide;
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = new int[2];
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Edges count as outside: for a field at x = 100 that is 300 wide, only taps from x =
            // 101 to 399 within its vertical band keep the keyboard.
            hide = !(event.getRawX() > left && event.getRawX() < right && event.getRawY() > top
                    && event.getRawY() < bottom);
        } else {
            hide = false;
        }
        return hide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.u8_fragment_act_background"));
        // Recorded before loadData, so the instance can be reached while the fragment is being
        // added.
        instance = this;
        initView();
        loadData();
    }

    @Override
    protected void initView() {
        View blackView = findViewById(ResourceHelper.getIdentifier(this, "R.id.view_act_background"));
        blackView.setVisibility(View.VISIBLE);
        // The animation resource must have a set as its root, or this cast fails.
        AnimationSet alphaAnimation = (AnimationSet) AnimationUtils.loadAnimation(this, ResourceHelper.getIdentifier(this, "R.anim.x_alph_act_background"));
        blackView.startAnimation(alphaAnimation);
    }

    @Override
    protected void loadData() {
        Bundle actBundle = getIntent().getExtras();
        // Without extras or a class name, the activity closes at once with nothing shown.
        if (actBundle == null) {
            finish();
            return;
        }
        String fragmentClassName = actBundle.getString(ARG_FRAGMENT_CLASS_NAME_PARAM);
        if (TextUtils.isEmpty(fragmentClassName)) {
            finish();
            return;
        }
        Bundle fragmentBundle = getIntent().getBundleExtra(ARG_FRAGMENT_BUNDLE_PARAM);
        // showFragment may be given no bundle; the fragment then gets an empty one.
        if (fragmentBundle == null) {
            fragmentBundle = new Bundle();
        }
        // The key's presence is enough. This flushes the platform FragmentManager, not the support
        // one used below.
        if (fragmentBundle.containsKey("anim")) {
            getFragmentManager().executePendingTransactions();
        }

        // Unlike in BackgroundAct, the content frame always fills its parent whatever the bundle
        // holds, and isBottom is not read.
        FrameLayout layout = (FrameLayout) findViewById(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        Fragment contentFragment = AbsFragment.instantiate(this, fragmentClassName, fragmentBundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"), contentFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Super is never called, so back does nothing unless a handler is set.
        if (backHandledInterface != null) {
            backHandledInterface.onSdkBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            // Each fragment the support manager holds gets the result.
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void addFragment(AbsFragment fragment) {
        // A fragment with no arguments gets an empty bundle, so getArguments later returns
        // non-null.
        Bundle args = fragment.getArguments();
        if (args == null) {
            fragment.setArguments(new Bundle());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds over whatever the content frame shows, with no back stack entry.
        transaction.add(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"), fragment);
        transaction.commit();
    }

    @Override
    public void replaceFragment(AbsFragment fragment) {
        Bundle args = fragment.getArguments();
        if (args == null) {
            fragment.setArguments(new Bundle());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes every fragment in the content frame before adding this one.
        transaction.replace(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"), fragment);
        transaction.commit();
    }

    @Override
    public void closeAllFragment() {
        // Finishing removes all fragments and, through onDestroy, clears instance; the zero ids
        // suppress the exit animation.
        finish();
        overridePendingTransition(0, 0);
    }
}
