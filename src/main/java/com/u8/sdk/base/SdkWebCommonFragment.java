/*
 * Shows a web page inside the fragment under a title bar whose back control walks the page
 * history. initView reads url and title from the arguments and stores the views. It then calls
 * initWebView to configure and load the page and initTitle to wire the bar; both read the fields
 * initView has just set. JavaScript is enabled and caching is off.
 */
package com.u8.sdk.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.u8.sdk.utils.ResourceHelper;

public class SdkWebCommonFragment extends AbsFragment {
    private String url;
    private WebView webview;
    private View contentView;
    private String title;

    @Override
    protected void initView(View contentView) {
        // Kept in a field because initTitle reads the title bar views from it.
        this.contentView = contentView;
        // Arguments must be present; a missing url or title reads as null.
        Bundle args = getArguments();
        url = args.getString("url");
        webview = (WebView) contentView.findViewById(ResourceHelper.getIdentifier(getContext(), "R.id.u8_p_webprotocol"));
        title = args.getString("title");
        // Logs the WebView object too, which shows whether the id lookup found it.
        Log.d("U8SDK", "u8 protocol title:" + title + ";url:" + url + webview);
        initWebView();
        initTitle();
    }

    @SuppressLint("NewApi")
    private void initWebView(){
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8"); //设置编码格式,防止中文乱码
        // Each load goes to the network rather than a cached copy, so an updated page shows at
        // once.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        // 设置是否支持变焦
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // A wide viewport combined with overview mode zooms the page out to fit the screen width.
        webSettings.setUseWideViewPort(true);
        //设置缩放适合屏幕大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());
        webview.loadUrl(url);
    }

    private void initTitle(){
        LinearLayout back = (LinearLayout) contentView.findViewById(ResourceHelper.getIdentifier(getContext(), "R.id.u8_p_back"));
        TextView u8_p_title = (TextView) contentView.findViewById(ResourceHelper.getIdentifier(getContext(), "R.id.u8_p_title"));
        u8_p_title.setText(title

        );
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through in-page history first and only calls the inherited finish()
                // when there is nothing left to go back to.
                if(webview.canGoBack()){
                    webview.goBack();
                }else{
                    finish();
                }
            }
        });
    }

    @Override
    protected int getContentLayoutId() {
        return ResourceHelper.getIdentifier(getActivity(), "R.layout.u8_fragment_protocol_webview");
    }

    @Override
    protected void closeFragment() {

    }
}
