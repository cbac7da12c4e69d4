/*
 * Shows one full-screen splash dialog over an activity: it fades in a second logo (unless
 * skipped), cross-fades to a scaled background with a progress bar and tip text, and closes once
 * loading is reported finished. The static entry points act on the single instance kept in
 * mDialog, and the progress and stage setters hop onto the UI thread with runOnUiThread. The
 * main-looper handler moves from the logo fade to the background cross-fade and performs the
 * close. A close request that arrives before the background is visible is stored in haveClose and
 * replayed by showBgAfter, so the close message is sent only after the background is up. After
 * closing, the JS side is notified through GameCore.
 */
package game;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;

import engine.GameCore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SplashDialog extends Dialog {
    public int mFullScreen;
    @SuppressLint("StaticFieldLeak")
    private static SplashDialog mDialog = null;
    static final int evt_closeDialog = 1;
    static final int evt_switchLogo = 2;
    static final int evt_showLoading = 3;
    /**
     * Bar percentage at the start of each stage 0 to 4. During stage n the bar runs from this
     * value to the value of stage n+1, so stage 2 spans 25 to 90.
     */
    static final Map<Integer, Integer> loadValue = new HashMap<Integer, Integer>() {
        {
            put(0, 0);
            put(1, 20);
            put(2, 25);
            put(3, 90);
            put(4, 100);
        }
    };

    /**
     * Tip text for each stage. It uses the same keys as loadValue, so a stage found in one map is
     * found in the other.
     */
    static final Map<Integer, String> loadStr = new HashMap<Integer, String>() {
        {
            put(0, "正在准备游戏资源");
            put(1, "正在检查游戏版本");
            put(2, "正在下载游戏更新");
            put(3, "正在加载更新（不消耗流量）");
            put(4, "进入游戏");
        }
    };

    private ValueAnimator mAni = null;
    private TextView mTipsView;
    private ImageView mLogo1;
    private ImageView mLogo2;
    private ImageView mBg;
    private ProgressBar mLoadingbar;
    private ImageView mLoadbg;
    /**
     * Set once the close message has been queued.
     */
    private boolean closeSent = false;
    /**
     * True once the background is fully shown. Until then, dismissSplash only records the request.
     */
    private boolean haveBg = false;
    /**
     * Records a dismiss request that came before haveBg, so that showBgAfter can replay it.
     */
    private boolean haveClose = false;
    /**
     * Key into loadValue and loadStr. It starts at 0 and is only set by setStage to a key present
     * in the maps, so the unboxing in setPercent cannot meet a missing key.
     */
    private int stage = 0;
    /**
     * Scale applied to the background view in onCreate.
     */
    private double mNeedScale = 1.0;
    private final Activity mAct;

    private SplashDialog(Activity activity, int fullScreen) {
        super(activity, R.style.Splash);
        this.mFullScreen = fullScreen;
        this.mAct = activity;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Point point = new Point();
            windowManager.getDefaultDisplay().getRealSize(point);
            int height = point.y;
            int width = point.x;
            // On screens at least this tall relative to their width, the scale is
            // width*1750/height/750, so 1080x2340 gives 1080*1750/2340/750 ≈ 1.077. Less tall
            // screens use a fixed 1.3125, which is about what the formula yields at a 16:9 ratio
            // (1080x1920 gives exactly 1.3125).
            if ((float) height / width >= 1.7677778f) {
                this.mNeedScale = width * 1750.0 / height / 750.0;
            } else {
                this.mNeedScale = 1.3125;
            }
        }
        UtilLog.d("laya", "SplashDialog need scale " + this.mNeedScale);
    }

    /**
     * Clears mDialog even when dismiss throws, so that a later showSplashDialog can build a fresh
     * dialog. The JS callback runs in every case, whether or not a dialog existed.
     */
    private static void closeDlg() {
        UtilLog.d("laya", "closeDlg");
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDialog = null;
        }
        GameCore.getInstance().callBackToJS("eldetia.game.Market.Market", "LP_enterBBS", "closeSplash");
    }

    /**
     * Goes through dismissSplash's checks rather than closing directly, so the dialog stays up
     * until the background has appeared.
     */
    public static void hideSplashDialog() {
        if (mDialog != null) {
            mDialog.dismissSplash();
        }
    }

    /**
     * 设置进度
     *
     * @param progress 当前进度
     * @param total    全部进度
     */
    public static void setDialogSplashPercent(final int progress, final int total) {
        if (mDialog != null) {
            mDialog.setPercentOut(progress, total);
        }
    }

    /**
     * Does nothing when no dialog is showing. An unknown stage is ignored later in setStage.
     */
    public static void setLoadingStage(int stage) {
        if (mDialog != null) {
            mDialog.setStageOut(stage);
        }
    }

    /**
     * Must run on the UI thread, which setPercentOut arranges. It maps progress/total into the
     * current stage's span: in stage 2 with 50 of 100, 25 + 65*0.5 = 57.5 is shown as "(57.50%)".
     */
    private void setPercent(int progress, int total) {
        int start = loadValue.get(this.stage);
        Integer nextValue = loadValue.get(this.stage + 1);
        String tips = loadStr.get(this.stage);
        int end;
        // The last stage has no successor, so its span ends at 100. For stage 4 both ends are 100.
        if (nextValue != null) {
            end = nextValue;
        } else {
            end = 100;
        }
        // interpolate between the current stage value and the next one
        float percent = start + (end - start) * ((float) progress / total);
        // Clamps the value when progress exceeds total.
        if (percent > end) {
            percent = end;
        }
        this.mLoadingbar.setProgress((int) percent);
        this.mTipsView.setText(String.format(Locale.ENGLISH, "%s(%.2f%%)", tips, percent));
        // Compares the raw progress argument, not the computed percent, so the automatic dismiss
        // fires only when the caller passes exactly 100 during stage 3 or 4.
        if (progress == 100 && this.stage >= 3) {
            dismissSplash();
        }
    }

    private void setPercentOut(final int progress, final int total) {
        this.mAct.runOnUiThread(new Runnable() {
            public void run() {
                SplashDialog.this.setPercent(progress, total);
            }
        });
    }

    /**
     * Ignores stages that have no entry in loadValue and keeps the previous stage. The bar jumps
     * to the stage's start value.
     */
    private void setStage(int stage) {
        Integer value = loadValue.get(stage);
        String tips = loadStr.get(stage);
        if (value != null) {
            this.stage = stage;
            this.mLoadingbar.setProgress(value);
            this.mTipsView.setText(String.format(Locale.ENGLISH, "%s(%d%%)", tips, value));
        }
    }

    private void setStageOut(final int stage) {
        this.mAct.runOnUiThread(new Runnable() {
            public void run() {
                SplashDialog.this.setStage(stage);
            }
        });
    }

    /**
     * Runs when the background has finished fading in. If a close was already requested, it forces
     * stage 4 at 100/100; setPercent then calls dismissSplash, which now passes the haveBg check
     * and sends the close.
     */
    private void showBgAfter() {
        this.haveBg = true;
        if (this.haveClose) {
            setStage(4);
            setPercent(100, 100);
        }
    }

    /**
     * Ends any running animation first, so that two animators never drive the same views. The
     * animated value 0..500 matches the 500 ms duration, so it is used as elapsed milliseconds.
     */
    private void showLogoNo() {
        if (this.mAni != null) {
            this.mAni.end();
        }
        this.mLogo2.setVisibility(View.VISIBLE);
        this.mLogo2.setAlpha(0.0f);
        this.mLogo1.setVisibility(View.INVISIBLE);
        this.mAni = ValueAnimator.ofFloat(0.0f, 500.0f);
        this.mAni.setDuration(500);
        this.mAni.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float elapsed = (Float) valueAnimator.getAnimatedValue();
                SplashDialog.this.mLogo2.setAlpha(elapsed / 500.0f);
            }
        });
        // Both end and cancel leave the logo fully opaque and queue evt_showLoading, so the
        // background cross-fade follows however the fade stops.
        this.mAni.addListener(new AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
                SplashDialog.this.mLogo2.setVisibility(View.VISIBLE);
                SplashDialog.this.mLogo2.setAlpha(1.0f);
                SplashDialog.this.mSplashHandler.sendEmptyMessage(evt_showLoading);
            }

            public void onAnimationEnd(Animator animator) {
                SplashDialog.this.mLogo2.setVisibility(View.VISIBLE);
                SplashDialog.this.mLogo2.setAlpha(1.0f);
                SplashDialog.this.mSplashHandler.sendEmptyMessage(evt_showLoading);
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }
        });
        this.mAni.start();
    }

    private void showSplash(boolean skipLogo) {
        // Hides the status and navigation bars in sticky immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // 5638 is the sum of the five flags set above. Any change by the system restores
                // them.
                if (SplashDialog.this.getWindow().getDecorView().getSystemUiVisibility() != 5638) {
                    SplashDialog.this.getWindow().getDecorView().setSystemUiVisibility(5638);
                }
            }
        });
        getWindow().setWindowAnimations(R.style.SplashDialog);
        // show() is called before the views are touched because the dialog's onCreate, which looks
        // up the views, runs on the first show.
        show();
        // Skipping the logo jumps straight to the final layout that switchBg would leave, then
        // runs the same showBgAfter step.
        if (skipLogo) {
            this.mLogo1.setVisibility(View.INVISIBLE);
            this.mLogo1.setAlpha(0.0f);
            this.mLogo2.setVisibility(View.INVISIBLE);
            this.mLogo2.setAlpha(0.0f);
            this.mBg.setVisibility(View.VISIBLE);
            this.mBg.setAlpha(1.0f);
            this.mLoadingbar.setVisibility(View.VISIBLE);
            this.mLoadbg.setVisibility(View.VISIBLE);
            this.mTipsView.setVisibility(View.VISIBLE);
            showBgAfter();
            return;
        }
        showLogoNo();
    }

    /**
     * Only the first call creates a dialog. Later calls are ignored while one exists, even when
     * their arguments differ.
     */
    public static void showSplashDialog(Activity activity, int fullScreen, boolean skipLogo) {
        if (mDialog == null) {
            mDialog = new SplashDialog(activity, fullScreen);
            mDialog.showSplash(skipLogo);
        }
    }

    /**
     * The animation lasts 500 ms. The logo fades out over the first 250 ms and the background
     * fades in over the last 250 ms. At 375 ms the logo alpha is max(0, 1-1.5) = 0 and the
     * background alpha is 125/250 = 0.5.
     */
    private void switchBg() {
        if (this.mAni != null) {
            this.mAni.end();
        }
        this.mAni = ValueAnimator.ofFloat(0.0f, 500.0f);
        this.mAni.setDuration(500);
        this.mAni.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float elapsed = (Float) valueAnimator.getAnimatedValue();
                float logoAlpha = Math.max(0.0f, 1.0f - (elapsed / 250.0f));
                float bgAlpha = elapsed > 250.0f ? (elapsed - 250.0f) / 250.0f : 0.0f;
                SplashDialog.this.mLogo2.setAlpha(logoAlpha);
                SplashDialog.this.mBg.setAlpha(bgAlpha);
            }
        });
        this.mAni.addListener(new AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
                SplashDialog.this.mLogo2.setVisibility(View.INVISIBLE);
                SplashDialog.this.mLogo2.setAlpha(0.0f);
                SplashDialog.this.mBg.setVisibility(View.VISIBLE);
                SplashDialog.this.mBg.setAlpha(1.0f);
                SplashDialog.this.mLoadingbar.setVisibility(View.VISIBLE);
                SplashDialog.this.mLoadbg.setVisibility(View.VISIBLE);
                SplashDialog.this.mTipsView.setVisibility(View.VISIBLE);
                SplashDialog.this.showBgAfter();
            }

            public void onAnimationEnd(Animator animator) {
                SplashDialog.this.mLogo2.setVisibility(View.INVISIBLE);
                SplashDialog.this.mLogo2.setAlpha(0.0f);
                SplashDialog.this.mBg.setVisibility(View.VISIBLE);
                SplashDialog.this.mBg.setAlpha(1.0f);
                SplashDialog.this.mLoadingbar.setVisibility(View.VISIBLE);
                SplashDialog.this.mLoadbg.setVisibility(View.VISIBLE);
                SplashDialog.this.mTipsView.setVisibility(View.VISIBLE);
                SplashDialog.this.showBgAfter();
            }

            public void onAnimationRepeat(Animator animator) {
            }

            // The loading bar, its background and the tips stay hidden during the cross-fade and
            // are shown only when it ends or is cancelled.
            public void onAnimationStart(Animator animator) {
                SplashDialog.this.mLogo2.setVisibility(View.VISIBLE);
                SplashDialog.this.mLogo2.setAlpha(1.0f);
                SplashDialog.this.mBg.setVisibility(View.VISIBLE);
                SplashDialog.this.mBg.setAlpha(0.0f);
                SplashDialog.this.mLoadingbar.setVisibility(View.INVISIBLE);
                SplashDialog.this.mLoadbg.setVisibility(View.INVISIBLE);
                SplashDialog.this.mTipsView.setVisibility(View.INVISIBLE);
            }
        });
        this.mAni.start();
    }

    /**
     * Bound to the main looper, so every branch runs on the UI thread.
     */
    Handler mSplashHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case evt_closeDialog:
                    // Pending messages are dropped before closing so that no queued animation step
                    // touches the dismissed dialog.
                    SplashDialog.this.mSplashHandler.removeMessages(evt_closeDialog);
                    SplashDialog.this.mSplashHandler.removeMessages(evt_switchLogo);
                    SplashDialog.this.mSplashHandler.removeMessages(evt_showLoading);
                    SplashDialog.closeDlg();
                    return;
                case evt_showLoading:
                    SplashDialog.this.switchBg();
                    return;
                default:
                    return;
            }
        }
    };

    public void dismissSplash() {
        UtilLog.d("laya", "dismissSplash");
        // closeSent makes sure the close message is sent at most once.
        if (this.closeSent) {
            UtilLog.d("laya", "dismissSplash flag");
            return;
        }
        // An early request is deferred, not dropped: haveClose lets showBgAfter finish it later.
        if (!this.haveBg) {
            UtilLog.d("laya", "dismissSplash haveBg");
            this.haveClose = true;
            return;
        }
        this.closeSent = true;
        this.mSplashHandler.sendEmptyMessage(evt_closeDialog);
    }

    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // The back key is consumed here, so back never dismisses the splash.
        return keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(keyEvent);
    }


    /**
     * mFullScreen above zero lets the dialog draw into the display notch; zero or less keeps it
     * out. The stored scale is applied to the background here, and the stage is reset to 0.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.mFullScreen > 0) {
            NotchScreenManager.getInstance().setDisplayInNotch(this);
        } else {
            NotchScreenManager.getInstance().setNotDisplayInNotch(this);
        }
        setContentView(R.layout.splash_dialog);
        this.mTipsView = findViewById(R.id.tipsView);
        this.mLogo1 = findViewById(R.id.logoView1);
        this.mLogo2 = findViewById(R.id.logoView2);
        this.mLoadingbar = findViewById(R.id.loadbar);
        this.mLoadbg = findViewById(R.id.loadbg);
        this.mBg = findViewById(R.id.logo2);
        this.mBg.setScaleX((float) this.mNeedScale);
        this.mBg.setScaleY((float) this.mNeedScale);
        this.stage = 0;
    }
}
