/*
 * Receives WeChat's payment results and reports them to JavaScript in a WebView. The callback ID
 * and WebView are read from WXPayCallbackHolder, so set must be called there before the payment
 * starts. When a pay response arrives, onResp consumes the ID, builds a JSON payload from the
 * error code and posts a javascript: URL that calls XBC.callback with the ID and payload. Other
 * response types, and pay responses with no pending ID, are only logged. Every request and
 * response ends the activity.
 */
package com.velsano.xbc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            boolean handled = api.handleIntent(getIntent(), this);
            Log.d(TAG, String.format("onCreate handleIntent handled=%s", handled));
            if (!handled) {
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("onCreate handleIntent exception: %s",
                    e.getMessage() != null ? e.getMessage() : "unknown"), e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (api != null) {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, String.format("onReq type=%d", baseReq.getType()));
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A null errStr becomes an empty string, so the log line and the error payload never
        // contain "null".
        String errStr = baseResp.errStr != null ? baseResp.errStr : "";
        Log.d(TAG, String.format("onResp type=%d errCode=%d errStr=%s",
                baseResp.getType(), baseResp.errCode, errStr));

        // 只处理支付结果回调类型
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Consuming clears the ID, so a repeated pay response finds null and is skipped.
            String id = WXPayCallbackHolder.consumeId();
            if (id == null) {
                Log.w(TAG, "onResp no pending wechatPay callback id, skip");
                finish();
                return;
            }

            JSONObject payload = new JSONObject();

            try {
                int errCode = baseResp.errCode;
                // Status 0 means success with data {"result":"success"}, 1 means the user
                // cancelled, and 2 covers every other code and carries errCode and errStr in
                // error.
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // 支付成功
                        payload.put("status", 0);
                        JSONObject payData = new JSONObject();
                        payData.put("result", "success");
                        payload.put("data", payData);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        // 用户取消
                        payload.put("status", 1);
                        payload.put("error", "用户取消支付");
                        break;
                    default:
                        // 其他错误
                        payload.put("status", 2);
                        payload.put("error", String.format("errCode=%d,errStr=%s",
                                baseResp.errCode, errStr));
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("onResp build response exception: %s",
                        e.getMessage() != null ? e.getMessage() : "unknown"), e);
            }

            // With id abc and a cancel, this yields javascript:XBC.callback('abc',
            // {"status":1,"error":"用户取消支付"}); the payload is inserted as JSON text, so the script
            // receives an object literal.
            String jsCode = String.format("javascript:XBC.callback('%s', %s)", id, payload);
            Log.d(TAG, String.format("onResp dispatch id=%s payload=%s", id, payload));
            WebView webView = WXPayCallbackHolder.peekWebView();
            if (webView != null) {
                // post runs the load on the WebView's UI thread; when no view is held, the result
                // is dropped with only a warning.
                webView.post(() -> webView.loadUrl(jsCode));
            } else {
                Log.w(TAG, "onResp webView ref is null, cannot dispatch callback");
            }
        }

        // Reached after dispatch and for non-pay types alike, so the activity closes whether or
        // not a callback was sent.
        finish();
    }
}
