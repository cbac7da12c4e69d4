/*
 * Shows a fullscreen alert with a tip text and one button. The static helper builds a dialog and
 * calls showAlert. showAlert pins the window's system UI flags, stores the listener and calls
 * show(), which runs onCreate to inflate the layout and wire the button. The text setters must
 * come after show(), because the view fields are only assigned there. A tap dismisses the dialog,
 * then forwards to the stored listener.
 */
package game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jallabex.notchlib.NotchScreenManager;
import com.jallabex.pjj.R;

public class CustomAlertDialog extends Dialog {

    /**
     * Assigned in showAlert before show() and read by the button's click handler; when null, a tap
     * only dismisses the dialog.
     */
    private DialogInterface.OnClickListener mListener = null;

    private TextView mTipsView;

    private Button mBtn;

    public CustomAlertDialog(Context context) {
        super(context, R.style.Splash);
    }

    public static void showAlertDialog(Context context, String tips, String buttonTitle, DialogInterface.OnClickListener listener) {
        CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.showAlert(tips, buttonTitle, listener);
    }

    private void showAlert(String tips, String buttonTitle, DialogInterface.OnClickListener listener) {
        // 5638: immersive sticky fullscreen with hidden navigation and stable layout
        this.getWindow().getDecorView().setSystemUiVisibility(5638);
        // Reapplies the same flag value whenever the decor view's flags differ from it, so the
        // fullscreen mode is restored after any change.
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            if (this.getWindow().getDecorView().getSystemUiVisibility() != 5638) {
                this.getWindow().getDecorView().setSystemUiVisibility(5638);
            }
        });

        mListener = listener;
        this.getWindow().setWindowAnimations(R.style.CustomDialog);
        this.show();
        // mBtn and mTipsView are null until onCreate runs inside show(), so these calls must stay
        // after it.
        mBtn.setText(buttonTitle);
        mTipsView.setText(tips);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the notch setting is applied before the layout is
        // inflated.
        NotchScreenManager.getInstance().setNotDisplayInNotch(this);
        setContentView(R.layout.alert_dialog);
        mTipsView = findViewById(R.id.textView);
        mBtn = findViewById(R.id.alertButton);
        // Dismisses first, then calls the listener with this dialog and a which value of 0.
        mBtn.setOnClickListener(view -> {
            CustomAlertDialog.this.dismiss();
            if (mListener != null) {
                mListener.onClick(this, 0);
            }
        });

        // Shrinks the button to 90% on press and restores it on release, then triggers a click;
        // returning false lets the button's own touch handling run as well.
        mBtn.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    mBtn.setScaleX(0.9f);
                    mBtn.setScaleY(0.9f);
                }

                if(event.getAction() == MotionEvent.ACTION_UP){
                    mBtn.setScaleX(1f);
                    mBtn.setScaleY(1f);
                    mBtn.performClick();
                }
                return false;
            }
        });
    }
}
