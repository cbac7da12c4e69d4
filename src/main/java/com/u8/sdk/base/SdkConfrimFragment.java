/*
 * Shows a confirmation dialog built from fragment arguments: an optional title, a body whose
 * agreement and privacy phrases can become tappable links, and up to two buttons. initView finds
 * the views, reads the Bundle and hides each part whose text is empty. It then wires each visible
 * button to a handler held by the FragmentCommonUtils singleton. Every button press ends by
 * finishing the host activity.
 */
package com.u8.sdk.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.u8.sdk.utils.ResourceHelper;

public class SdkConfrimFragment extends AbsFragment{

    private TextView u8_x_confim_title;
    private TextView u8_x_confim_content;
    private Button x_confim_cancel;
    private Button u8_x_confim_ok;
    /**
     * Kept from the arguments so the link spans, which are clicked after initView has returned,
     * can build the agreement URLs from it.
     */
    private String privacyUrl;

    @Override
    protected void initView(View contentView) {
        u8_x_confim_title = (TextView) contentView.findViewById(ResourceHelper.getIdentifier(getActivity(), "R.id.u8_x_confim_title"));
        u8_x_confim_content = (TextView) contentView.findViewById(ResourceHelper.getIdentifier(getActivity(), "R.id.u8_x_confim_content"));
        x_confim_cancel = (Button) contentView.findViewById(ResourceHelper.getIdentifier(getActivity(), "R.id.u8_x_confirm_cancel"));
        u8_x_confim_ok = (Button) contentView.findViewById(ResourceHelper.getIdentifier(getActivity(), "R.id.u8_x_confim_ok"));
        // Assumes arguments were set with the keys title, content, cancel, ok, link and
        // privacyUrl; a missing text key reads as null, which TextUtils.isEmpty treats as empty so
        // that view is hidden, and a missing link key reads as false.
        Bundle bundle = getArguments();
        String title = bundle.getString("title");
        String content = bundle.getString("content");
        String cancel = bundle.getString("cancel");
        String ok = bundle.getString("ok");
        boolean withLinks = bundle.getBoolean("link");
        privacyUrl = bundle.getString("privacyUrl");
        if(TextUtils.isEmpty(title)){
            u8_x_confim_title.setVisibility(View.GONE);
        }else{
            u8_x_confim_title.setVisibility(View.VISIBLE);
            u8_x_confim_title.setText(title);
        }
        if(TextUtils.isEmpty(content)){
            u8_x_confim_content.setVisibility(View.GONE);
        }else{
            // With links on, the content goes through addClickPart, and LinkMovementMethod is what
            // lets the ClickableSpans receive taps; without it the spans would be set but would
            // not respond.
            if(withLinks){
                SpannableStringBuilder spannableStringBuilder = addClickPart(content);
                u8_x_confim_content.setMovementMethod(LinkMovementMethod.getInstance());
                u8_x_confim_content.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
            }else{
                u8_x_confim_content.setVisibility(View.VISIBLE);
                u8_x_confim_content.setText(content);
            }
        }


        if(TextUtils.isEmpty(cancel)){
            x_confim_cancel.setVisibility(View.GONE);
        }else{
            x_confim_cancel.setVisibility(View.VISIBLE);
            x_confim_cancel.setText(cancel);
            // The singleton is checked once here to choose the listener, but the handler is
            // fetched again at click time, and it always runs before getActivity().finish().
            if(FragmentCommonUtils.getInstance().getCancelOnClick() != null){
                x_confim_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentCommonUtils.getInstance().getCancelOnClick().onClick(v);
                        getActivity().finish();
                    }
                });
            }else{
                x_confim_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }

        }

        if(TextUtils.isEmpty(ok)){
            u8_x_confim_ok.setVisibility(View.GONE);
        }else{
            u8_x_confim_ok.setVisibility(View.VISIBLE);
            u8_x_confim_ok.setText(ok);
            // Same pattern as the cancel button, using the ok handler from the singleton.
            if(FragmentCommonUtils.getInstance().getOkOnClick() != null){
                u8_x_confim_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentCommonUtils.getInstance().getOkOnClick().onClick(v);
                        getActivity().finish();
                    }
                });
            }else{
                u8_x_confim_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        // The layout id is looked up from its resource name string at run time.
        return ResourceHelper.getIdentifier(getContext(), "R.layout.u8_fragment_protocol_confirm_dialog");
    }

    @Override
    protected void closeFragment() {}

    /**
     * Makes each backspace-separated segment of content that mentions the user agreement or
     * privacy policy clickable. In Java the literal "\b" is the backspace character, not a regex
     * word boundary, so the caller must put backspaces around the link phrases; with none, the
     * whole content is one segment and becomes a single link if it holds either phrase.
     */
    private SpannableStringBuilder addClickPart(String content){
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        String[] segments = content.split("\b");
        if(segments.length > 0){
            for(int i = 0; i < segments.length; i++){
                String link = segments[i];
                if(link.contains("用户协议") || link.contains("隐私政策")){
                    // indexOf finds the first occurrence, so two identical segments both map to
                    // the first one's position. Example: "请阅读\b用户协议\b和\b隐私政策" splits into four
                    // segments; "用户协议" starts at index 4 and gets the span [4, 8).
                    int start = content.indexOf(link);
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            // A segment holding both phrases opens both pages in turn; the two
                            // calls differ only in the title and the appended type value, 1 or 2.
                            if(link.contains("用户协议")){
                                FragmentCommonUtils.getInstance().goAgreement(null,getActivity(),"用户协议",privacyUrl+"&type=1");
                            }
                            if(link.contains("隐私政策")){
                                FragmentCommonUtils.getInstance().goAgreement(null,getActivity(),"隐私政策",privacyUrl+"&type=2");
                            }
                        }

                        // The empty override skips ClickableSpan's default styling, so the link
                        // text keeps the TextView's normal color and gets no underline.
                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {

                        }
                    }, start, link.length() + start, 0);

                }
            }
        }
        // Segments without either phrase stay plain text; empty content never reaches here because
        // initView hides it first.
        return ssb;
    }
}
