/*
 * Shows the privacy consent prompt and routes the user's choice. showDialog builds an instance,
 * stores the activity and listener, then doShow opens a full-width AlertDialog with a custom
 * layout. The message text gets two clickable spans that open the user agreement and the privacy
 * policy pages. OK closes the prompt and reports onAgreed. Cancel closes it, opens
 * U8ProtocolSecondDialog with the same listener, and reports onDissagreed.
 */
package com.u8.sdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.u8.sdk.base.FragmentCommonUtils;
import com.u8.sdk.utils.ResourceHelper;

public class U8ProtocolDialog extends Dialog {

    /**
     * The AlertDialog that doShow shows; this Dialog's own window is not shown by doShow.
     */
    private AlertDialog ad;
    private Activity context;
    /**
     * Set by showDialog; when null, the button handlers skip the callbacks.
     */
    private IProtocolListener listener;

    public U8ProtocolDialog(Activity context, int theme) {
        super(context, theme);
        this.context = context;

        ad = new AlertDialog.Builder(context).create();
        ad.setCancelable(false);
        ad.setCanceledOnTouchOutside(false);
        ad.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
    }

    @Override
    public void dismiss(){
        if(ad != null){
            try{
                ad.dismiss();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void doShow() {
        // show() runs before setContentView so the layout set below replaces the AlertDialog's own
        // content, which is installed during show.
        ad.show();
        ad.getWindow().getDecorView().setPadding(0,0,0,0);
        WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
        // Stretches the dialog to the screen's full width while its height follows the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        ad.getWindow().setAttributes(lp);

        Window window = ad.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        window.setContentView(ResourceHelper.getIdentifier(context, "R.layout.u8_fragment_protocol_dialog"));

        Button btnCancel = (Button) ResourceHelper.getViewByWindow(window,"R.id.u8_x_confirm_cancel");
        Button btnOK = (Button) ResourceHelper.getViewByWindow(window,"R.id.u8_x_confim_ok");
        TextView u8_x_confim_content = (TextView) ResourceHelper.getViewByWindow(window,"R.id.u8_x_confim_content");

        // Clickable parts are delimited by \b markers
        String content = "我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权利，在您使用前，请务必阅读我们的\b《用户协议》\b和\b《隐私政策》\b。";
        // Turns the marked parts into link spans; the \b markers themselves stay in the text.
        SpannableStringBuilder spannableStringBuilder = addClickPart(content);
        // Without LinkMovementMethod the TextView ignores taps, and the ClickableSpan handlers
        // would never run.
        u8_x_confim_content.setMovementMethod(LinkMovementMethod.getInstance());
        u8_x_confim_content.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel opens the second dialog before notifying the listener, so onDissagreed
                // fires on each decline, even if the user later agrees.
                dismiss();
                showSecondDialog(context, listener);
                if(listener != null){
                    listener.onDissagreed(context);
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener != null){
                    listener.onAgreed(context);
                }
            }
        });
    }

    private SpannableStringBuilder addClickPart(String content){
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        // The URL is read once per build and gets "&type=1" for the user agreement or "&type=2"
        // for the privacy policy.
        final String privacyUrl = U8AutoPermission.getInstance().getProtocolUrl();

        // Splitting on the \b character gives five segments: the intro, 《用户协议》, 和, 《隐私政策》 and 。;
        // only the second and fourth match the keywords.
        String[] segments = content.split("\b");
        if(segments.length > 0){
            for(int i = 0; i<segments.length; i++){
                final String link = segments[i];
                if(link.contains("用户协议") || link.contains("隐私政策")){
                    // indexOf returns the first occurrence, so a repeated title would have only
                    // its first copy linked.
                    int start = content.indexOf(link);

                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            if(link.contains("用户协议")){
                                FragmentCommonUtils.getInstance().goAgreement(null,context, "用户协议", privacyUrl+"&type="+1);
                            }
                            if (link.contains("隐私政策")){
                                FragmentCommonUtils.getInstance().goAgreement(null,context, "隐私政策", privacyUrl+"&type="+2);
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            Typeface font = Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
                            ds.setTypeface(font);
                            ds.setUnderlineText(false);
                            // An id of 0 or less means the blue colour resource was not found, so
                            // the link falls back to the black one.
                            int id = ResourceHelper.getIdentifier(context,"R.color.u8_blue_tv");
                            if(id <= 0){
                                id = ResourceHelper.getIdentifier(context,"R.color.u8_black_tv");
                            }
                            ds.setColor(ContextCompat.getColor(context, id));
                        }
                    }, start, start + link.length(), 0);
                }
            }
        }

        return ssb;
    }

    public static void showDialog(Activity context, IProtocolListener listener){
        // The theme id comes from a style resource looked up by name; context and listener must be
        // set before doShow reads them.
        U8ProtocolDialog dialog = new U8ProtocolDialog(context, ResourceHelper.getIdentifier(context, "R.style.u8_permission_dialog"));
        dialog.context = context;
        dialog.listener = listener;
        dialog.doShow();
    }

    /**
     * Reached from the Cancel button; it hands the same listener on so a later agreement still
     * reaches it.
     */
    public static void showSecondDialog(Activity context, IProtocolListener listener){
        U8ProtocolSecondDialog.showDialog(context, listener);
    }

}
