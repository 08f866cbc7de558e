/*
 * Receives WeChat's callbacks for requests this app sent, such as a mini-program share. onCreate
 * and onNewIntent pass the incoming intent to handleIntent, which calls onReq or onResp. Both of
 * those end the activity. onCreate also ends it when the intent is not handled or handling throws.
 * Share results are only logged.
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

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

        try {
            boolean handled = api.handleIntent(getIntent(), this);
            Log.d(TAG, "WeChat callback handled: " + handled);

            if (!handled) {
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while handling WeChat callback", e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updating the stored intent keeps getIntent in step with the newest callback before it is
        // handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发送的请求
        Log.d(TAG, "onReq: " + req.getType());
        // Requests from WeChat are only logged, and closing keeps this activity from staying on
        // screen.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        int errCode = resp.errCode;
        Log.d(TAG, "onResp: errCode = " + errCode);

        // 根据不同的错误码进行处理
        switch (resp.getType()) {
            // Only share responses are mapped to a message; other types go straight to finish with
            // just the errCode log.
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: // 分享回调
                String result;
                switch (errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        result = "分享成功";
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result = "分享取消";
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result = "分享被拒绝";
                        break;
                    default:
                        // Any code other than the three listed is reported with its number
                        // appended.
                        result = "分享失败，错误码：" + errCode;
                        break;
                }
                Log.d(TAG, "Share result: " + result);
                break;
        }

        // Runs for every response type, so the activity never lingers.
        finish();
    }
}
