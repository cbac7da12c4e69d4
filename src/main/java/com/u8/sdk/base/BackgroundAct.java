/*
 * Hosts one SDK fragment over a dimmed backdrop in an activity of its own. A caller uses a static
 * showFragment, which registers the fragment's dismiss callback with FragmentLifecycleManager and
 * starts this activity with the fragment's class name and arguments as extras. onCreate then sets
 * the layout and fades in the backdrop, and loadData builds the fragment by name and adds it to
 * the content frame. Once shown, the fragment can add, replace or close content through
 * FragmentOperateCallBack, and can take over the back key through setSdkBackPressed.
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

public class BackgroundAct extends AbsAct implements FragmentOperateCallBack {
    /**
     * Intent extra keys that showFragment writes and loadData reads back; both sides must use the
     * same names.
     */
    private static final String ARG_FRAGMENT_BUNDLE_PARAM = "fragment_bundle_data";
    private static final String ARG_FRAGMENT_CLASS_NAME_PARAM = "fragment_name_data";
    /**
     * Set through setSdkBackPressed; while it is null, onBackPressed does nothing, so the back key
     * cannot close this activity.
     */
    private BackHandledInterface backHandledInterface;

    /**
     * Passes no dismiss callback, so a callback registered earlier for this class stays in place.
     */
    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass) {
        showFragment(activity, fragmentBundle, fragmentClass, null);
    }

    public void setSdkBackPressed(BackHandledInterface backPressed) {
        backHandledInterface = backPressed;
    }

    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass, OnFragmentDismissCallBack callBack) {
        // Stored before the activity starts; a null callback is skipped, so an earlier one for the
        // same class remains.
        FragmentLifecycleManager.getInstance().setDismissCallBack(fragmentClass, callBack);
        Intent mIntent = new Intent(activity, BackgroundAct.class);
        mIntent.putExtra(ARG_FRAGMENT_BUNDLE_PARAM, fragmentBundle);
        // Only the class name travels in the intent; loadData rebuilds the fragment from it.
        mIntent.putExtra(ARG_FRAGMENT_CLASS_NAME_PARAM, fragmentClass.getName());
        activity.startActivity(mIntent);
        // Zero resource ids turn off the transition, so the backdrop fade in initView is the only
        // animation seen.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Same launch as above, but with caller-chosen enter and exit animation resources.
     */
    public static void showFragment(Activity activity, Bundle fragmentBundle, Class<? extends AbsFragment> fragmentClass, OnFragmentDismissCallBack callBack, int enterAnim, int exitAnim) {
        FragmentLifecycleManager.getInstance().setDismissCallBack(fragmentClass, callBack);
        Intent mIntent = new Intent(activity, BackgroundAct.class);
        mIntent.putExtra(ARG_FRAGMENT_BUNDLE_PARAM, fragmentBundle);
        mIntent.putExtra(ARG_FRAGMENT_CLASS_NAME_PARAM, fragmentClass.getName());
        activity.startActivity(mIntent);
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        // The keyboard check runs only on the first touch of a gesture and before the event
        // reaches any view, so a tap that lands on another view still hides the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here because isShouldHideInput returns false for a null view.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            handled = super.dispatchTouchEvent(ev);
        } else {
            // Other actions go to the window's views first and reach the activity's onTouchEvent
            // only if no view consumed them.
            handled = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }
        return handled;
    }

    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时没必要隐藏
     *
     * @param v Activity当前聚焦的View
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
            // Edges count as outside. Example: a field at (100, 200) that is 300 wide and 50 high
            // keeps the keyboard for a tap at (150, 220), but a tap at (150, 300) or exactly at x
            // = 100 hides it.
            hide = !(event.getRawX() > left && event.getRawX() < right && event.getRawY() > top
                    && event.getRawY() < bottom);
        } else {
            // With no focus, or with focus on a view that is not an EditText, the keyboard is
            // never hidden.
            hide = false;
        }
        return hide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView and loadData, because both look up views in it.
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.u8_fragment_act_background"));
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
        // If it is started without extras or without a class name, the activity closes at once and
        // shows nothing.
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
        // Only the key's presence matters, not its value. This flushes the platform
        // FragmentManager, not the support one used below.
        if (fragmentBundle.containsKey("anim")) {
            getFragmentManager().executePendingTransactions();
        }

        // The key's presence alone makes the content frame fill its parent, replacing the frame's
        // layout params.
        if (fragmentBundle.containsKey("isFullScreen")) {
            FrameLayout layout = (FrameLayout) findViewById(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);
        }

        // If isFullScreen is also set, this rule is
        // added to the full-size params set just above.
        if (fragmentBundle.containsKey("isBottom")) {
            FrameLayout layout = (FrameLayout) findViewById(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"));
            // The cast assumes the frame's params are RelativeLayout params, which is the type the
            // full-screen branch also builds.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layout.setLayoutParams(layoutParams);
        }

        // The bundle becomes the fragment's arguments; the name must resolve to a fragment class.
        Fragment contentFragment = AbsFragment.instantiate(this, fragmentClassName, fragmentBundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(ResourceHelper.getIdentifier(this, "R.id.ll_act_background_content"), contentFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Super is never called, so the system never finishes this activity on back by itself; the
        // handler decides.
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
            // Every fragment the support manager holds receives the result, including results of
            // requests started through this activity.
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void addFragment(AbsFragment fragment) {
        // A fragment with no arguments gets an empty bundle, so later getArguments calls return
        // non-null.
        Bundle args = fragment.getArguments();
        if (args == null) {
            fragment.setArguments(new Bundle());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Adds on top of whatever the content frame already shows; no back stack entry is made.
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
        // Finishing removes all fragments at once; the zero ids suppress the exit animation.
        finish();
        overridePendingTransition(0, 0);
    }
}
