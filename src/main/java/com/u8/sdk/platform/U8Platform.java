/*
 * Lazily created singleton that passes the game's init, login, pay, exit and real-name calls to
 * the channel service or the game. Each result goes synchronously to the listener stored by init,
 * so init must come first. init stores the activity as the SDK context, builds the analytics
 * plugin and shows the privacy prompt, and only agreeing completes it. login and pay use the
 * stored listener without a null check.
 */
package com.u8.sdk.platform;

import android.app.Activity;

import com.u8.sdk.ActivityCallbackAdapter;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.channel.ChannelService;
import com.u8.sdk.log.Log;
import com.u8.sdk.permission.IProtocolListener;
import com.u8.sdk.permission.U8AutoPermission;
import com.u8.sdk.plugin.U8Analytics;
import com.u8.sdk.verify.UToken;

/**
 * The game's entry to the channel: init with the privacy prompt, login, pay, exit and real name.
 * Results go to the U8InitListener given to init.
 */
public class U8Platform {

    private static U8Platform instance;

    /**
     * Set by init and replaced by every later init call; the onDestroy callback reads it only when
     * non-null.
     */
    private U8InitListener listener;

    private U8Platform() {
        // The game's last role data is resent when the activity goes away.
        U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onDestroy() {
                // The activity callback exists from construction, possibly before init has stored
                // a listener, hence the check.
                if (listener != null) {
                    listener.onDestroy();
                }
            }
        });
    }

    public static U8Platform getInstance() {
        if (instance == null) {
            instance = new U8Platform();
        }
        return instance;
    }

    /**
     * Init succeeds once the user agrees to the privacy prompt: the statistics start first, then
     * the listener hears code 1. Declining leads to the second prompt, which quits or asks again.
     */
    public void init(Activity activity, U8InitListener callback) {
        this.listener = callback;
        // The activity must be set as context before the analytics plugin is built and the prompt
        // is shown, since both take it.
        U8SDK.getInstance().setContext(activity);
        U8Analytics.getInstance().init(activity);
        U8AutoPermission.getInstance().init(activity, new IProtocolListener() {
            @Override
            public void onAgreed(Activity context) {
                U8Analytics.getInstance().initSDK();
                listener.onInitResult(1, "init success");
            }

            @Override
            public void onDissagreed(Activity context) {
                // Declining ends here with a log line, so the game's listener hears no init result
                // at all.
                Log.d("U8SDK", "privacy protocol declined");
            }
        });
    }

    public void login(Activity activity) {
        // The channel login is keyed by the SDK's SSID; a null token is reported as code 5 with no
        // token, anything else as code 4.
        UToken token = ChannelService.getInstance().login(U8SDK.getInstance().getSSID());
        if (token != null) {
            listener.onLoginResult(4, token);
        } else {
            listener.onLoginResult(5, null);
        }
    }

    public void pay(Activity activity, PayParams params) {
        // The channel's boolean picks code 10 or 11, and the game hears it before pay returns.
        if (ChannelService.getInstance().pay(params)) {
            listener.onPayResult(10, "pay success");
        } else {
            listener.onPayResult(11, "pay fail");
        }
    }

    /**
     * The channel shows no exit page of its own, so the game asks the user.
     */
    public void exitSDK(U8ExitListener exitListener) {
        // Called synchronously on the caller's thread; nothing else happens on exit.
        exitListener.onGameExit();
    }

    /**
     * True when the channel opened its own registration, whose result comes later through
     * onRealnameResult.
     */
    public boolean realNameRegister() {
        return ChannelService.getInstance().realNameRegister(U8SDK.getInstance().getSSID());
    }
}
