/*
 * Opens SDK confirm dialogs and a web agreement page through the backdrop activities.
 * goConfrimFragment packs the title, texts and a link flag into a bundle, and keeps that bundle
 * and the two click listeners on the shared instance, where the getters expose them. showUserPro
 * builds the privacy consent flow on top of it. With no protocol URL, the listener hears of
 * agreement at once; otherwise declining leads to a second prompt whose buttons either end the
 * process or reopen the first one. goAgreement shows a full-screen web page for a title and URL.
 */
package com.u8.sdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.u8.sdk.U8SDK;
import com.u8.sdk.permission.IProtocolListener;
import com.u8.sdk.permission.U8AutoPermission;

public class FragmentCommonUtils {

    private static volatile FragmentCommonUtils instance;
    /**
     * Holds the bundle of the latest goConfrimFragment call, unless the setter replaced it since.
     */
    private Bundle fragmentBundle;

    /**
     * Listeners of the most recent confirm dialog; each goConfrimFragment call overwrites both.
     */
    private View.OnClickListener cancelOnClick;
    private View.OnClickListener okOnClick;

    public static FragmentCommonUtils getInstance() {
        if (instance == null) {
            synchronized (FragmentCommonUtils.class) {
                instance = new FragmentCommonUtils();
            }
        }
        return instance;
    }

    public Bundle getFragmentBundle() {
        return fragmentBundle;
    }

    public void setFragmentBundle(Bundle fragmentBundle) {
        this.fragmentBundle = fragmentBundle;
    }

    public View.OnClickListener getCancelOnClick() {
        return cancelOnClick;
    }

    public void setCancelOnClick(View.OnClickListener cancelOnClick) {
        this.cancelOnClick = cancelOnClick;
    }

    public View.OnClickListener getOkOnClick() {
        return okOnClick;
    }

    public void setOkOnClick(View.OnClickListener okOnClick) {
        this.okOnClick = okOnClick;
    }

    public void goConfrimFragment(AbsFragment fragment, Activity activity, String title, String content, String cancel, String ok, boolean withLinks, View.OnClickListener cancelOnClick, View.OnClickListener okOnClick) {
        this.cancelOnClick = cancelOnClick;
        this.okOnClick = okOnClick;
        final String privacyUrl = U8AutoPermission.getInstance().getProtocolUrl();
        setOkOnClick(okOnClick);
        fragmentBundle = new Bundle();
        // The "" + prefix turns a null title, content or ok text into the string "null", while
        // cancel is stored as passed and may stay null.
        fragmentBundle.putString("title", "" + title);
        fragmentBundle.putString("content", "" + content);
        fragmentBundle.putString("cancel", cancel);
        fragmentBundle.putString("ok", "" + ok);
        fragmentBundle.putBoolean("link", withLinks);
        // The URL is added only when it is non-empty, so the key's presence tells whether a URL
        // exists.
        if (!TextUtils.isEmpty(privacyUrl)) {
            fragmentBundle.putString("privacyUrl", privacyUrl);
        }
        // This empty callback still replaces any earlier one registered for SdkConfrimFragment.
        BackgroundAct.showFragment(activity, fragmentBundle, SdkConfrimFragment.class, new OnFragmentDismissCallBack() {
            @Override
            public void onDismiss() {
            }
        }, 0, 0);
    }


    public void showUserPro(final Activity context, final IProtocolListener listener) {
        String privacyUrl = U8AutoPermission.getInstance().getProtocolUrl();
        // With no protocol URL there is nothing to agree to, so agreement is reported right away
        // and no dialog opens.
        if (TextUtils.isEmpty(privacyUrl)) {
            listener.onAgreed(context);
        } else {
            // The first listener belongs to the decline button: declining opens a second prompt.
            // Agreeing tells the listener.
            FragmentCommonUtils.getInstance().goConfrimFragment(null, context,  "隐私保护提示", "我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权利，在您使用前，请务必阅读我们的\b《用户协议》\b和\b《隐私政策》\b。", "不同意", "同意并继续", true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSecondConfrim(context, listener);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAgreed(context);
                }
            });
        }
    }

    private void showSecondConfrim(final Activity context, final IProtocolListener listener) {
        FragmentCommonUtils.getInstance().goConfrimFragment(null, context,  "隐私保护提示", "需要同意本隐私权政策才能继续游戏若仍不同意本隐私权政策，很遗憾我们将无法为您提供服务。", "退出游戏 ", "查看协议", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity and then ends the whole process.
                context.finish();
                System.exit(0);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 查看协议 opens the agreement prompt again.
                showUserPro(context, listener);
            }
        });
    }

    public  void goAgreement(Bundle bundle, Context context, String title, String url){
        // A bundle passed in is written into, not copied, so the caller's bundle gains the title,
        // url and isFullScreen keys.
        Bundle fragmentBundle = bundle;
        if (bundle == null) {
            fragmentBundle = new Bundle();
        }
        fragmentBundle.putString("title", title);
        fragmentBundle.putString("url", url);
        fragmentBundle.putBoolean("isFullScreen", true);
        Activity activity = findActivity(context);
        // Falls back to the SDK's context; if neither yields an activity, nothing is shown.
        if (activity == null) {
            activity = U8SDK.getInstance().getContext();
        }
        if (activity != null) {
            BackgroundFullAct.showFragment(activity, fragmentBundle, SdkWebCommonFragment.class, new OnFragmentDismissCallBack() {
                @Override public void onDismiss() {
                }
            });
        }
    }

    @Nullable
    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }
}
