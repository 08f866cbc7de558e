/*
 * Sets up the X5 WebView that hosts the app's web content and links it to native code. The
 * WebViewClient diverts every xbc: navigation to XbcBridge, hides the splash image when a page
 * finishes and starts the first update check. The WebChromeClient opens a system picker for file
 * inputs. The hosting activity must forward its permission and activity results here; they go to
 * the bridge and its QR scanner first, and any leftover result answers the pending file chooser.
 */
package com.velsano.xbc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.velsano.hotime.XbcBridge;

/**
 * 管理 X5 WebView：网页设置、网页到 XbcBridge 的请求，以及转交给桥的权限与 Activity 结果
 */
public class WebViewManager {
    private static final String TAG = "WebViewManager";
    /**
     * The page asks for native work by navigating to this scheme, e.g.
     * xbc://request?type=version&id=1&data=[]; such URLs go to XbcBridge and are not loaded.
     */
    private static final String BRIDGE_SCHEME = "xbc:";
    /**
     * onActivityResult matches the picker's result to the pending chooser by this code.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1004;

    private final WebView webView;
    private final XbcBridge bridge;
    private IntegratedUpdateManager updateManager;
    /**
     * Turned true by the first finished page and never reset.
     */
    private boolean pageLoaded = false;
    /**
     * Held from onShowFileChooser until its activity result; it is answered once, with null when
     * nothing was picked.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public WebViewManager(Activity activity, WebView webView, ImageView splashImage) {
        this.webView = webView;
        this.bridge = new XbcBridge(webView, activity);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the bridge URL; other URLs return
                // false and load normally.
                if (url.startsWith(BRIDGE_SCHEME)) {
                    bridge.handleWebRequest(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "页面加载完成: " + url);
                splashImage.setVisibility(View.GONE);
                // The first loaded page starts the update check; later checks come from onResume.
                if (!pageLoaded && updateManager != null) {
                    updateManager.safeCheckUpdate();
                }
                pageLoaded = true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser opened before the previous one is answered replaces the stored
                // callback.
                filePathCallback = callback;
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
        });
    }

    public void setUpdateManager(IntegratedUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /** 加载 Config.LOCAL_WEB_PATH 下的本地页面 */
    public void loadLocalPage(String path) {
        webView.loadUrl("file://" + Config.LOCAL_WEB_PATH + path);
    }

    public void loadRemoteUrl(String url) {
        webView.loadUrl(url);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The Bluetooth handler claims its own request codes by returning true; any other result
        // goes to the QR scanner.
        if (!bridge.handleBtPermissionsResult(requestCode, permissions, grantResults)) {
            bridge.getQRCodeScanner().handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The QR scanner sees each result first; the file chooser is checked only when the scanner
        // declines it.
        if (bridge.getQRCodeScanner().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && filePathCallback != null) {
            // A cancelled pick hands back null.
            Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            // A single picked file becomes a one-element array.
            filePathCallback.onReceiveValue(picked != null ? new Uri[]{picked} : null);
            // Cleared so that a later result with the same request code cannot reach a callback
            // that has already been answered.
            filePathCallback = null;
        }
    }
}
