/*
 * Shows a title-less, full-screen WebView that loads the agreement page for the order id passed in
 * the "zqOrderId" extra, with the URL passed through ApiServiceAsyncTask.apiUrl first.
 */
package com.belleria.faceu.sdk.common.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belleria.faceu.sdk.common.api.ApiServiceAsyncTask;

/**
 * The user agreement page of the order in "zqOrderId", from the API host.
 */
public class ZQH5Activity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws at this call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = new WebView(this);
        // 链接在本页内打开
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String orderId = getIntent().getStringExtra("zqOrderId");
        webView.loadUrl(ApiServiceAsyncTask.apiUrl("https://api.vendor.example/sdk/faceid/3.0/sdk_agreement?order_id=" + orderId));
    }
}
