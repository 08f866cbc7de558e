/*
 * Holds one pending payment callback ID and the WebView that should receive it. set overwrites
 * both, consumeId hands the ID out once and clears it, and peekWebView leaves the view in place.
 */
package com.velsano.xbc.wxapi;

import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;

public final class WXPayCallbackHolder {
    /**
     * Weak, so the holder does not keep the WebView alive; peekWebView returns null once it is
     * collected.
     */
    private static WeakReference<WebView> webViewRef;
    private static String pendingId;

    private WXPayCallbackHolder() {}

    public static synchronized void set(String id, WebView webView) {
        pendingId = id;
        webViewRef = webView != null ? new WeakReference<>(webView) : null;
    }

    public static synchronized String consumeId() {
        String id = pendingId;
        pendingId = null;
        return id;
    }

    public static synchronized WebView peekWebView() {
        return webViewRef != null ? webViewRef.get() : null;
    }
}
