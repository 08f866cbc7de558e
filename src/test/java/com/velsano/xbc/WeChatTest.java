/*
 * Covers the WeChat bridge methods where no WeChat client is installed, and the two entry
 * activities that receive WeChat's responses. fromWeChat builds a response intent with WeChat's
 * own SDK sender and takes it from Robolectric's record of started activities, and open then
 * creates the chosen entry activity with it. For payments, WXPayCallbackHolder holds the pending
 * call id and WebView; WXPayEntryActivity answers that id through the WebView and the id is used
 * up, so a later response with nothing pending sends nothing. Each entry activity finishes whether
 * or not its intent came from WeChat.
 */
package com.velsano.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.smtt.sdk.WebView;
import com.velsano.xbc.wxapi.WXEntryActivity;
import com.velsano.xbc.wxapi.WXPayCallbackHolder;
import com.velsano.xbc.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {

    /** The intent that WeChat sends to one of the app's entry activities with this response, made by WeChat's SDK. */
    private static Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response fields go into the bundle through the SDK's own toBundle, so the entry
        // activity reads them back as it would from WeChat.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.velsano.xbc";
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Robolectric records the started activity instead of running it, so the next started
        // activity is the intent WeChat would deliver.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    /**
     * setup takes the activity through create, start and resume before it is returned.
     */
    private static Activity open(Class<? extends Activity> entry, Intent intent) {
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Test
    public void shareImgWXSharesTheServedImage() throws Exception {
        App app = new App();
        // App.serve returns the URL of the served PNG; the app saves it as cache/share_image.png
        // and shares it by an ACTION_SEND inside a chooser.
        assertEquals(0, app.request("shareImgWX", "[\"" + App.serve("share.png", App.png()) + "\"]").getInt("status"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.velsano.xbc.fileprovider/cache/share_image.png", image.toString());
        assertTrue(new File(app.activity.getCacheDir(), "share_image.png").length() > 0);

        // A failed download is status 4; no argument at all is status 3.
        assertEquals(4, app.request("shareImgWX", "[\"http://127.0.0.1:9/none.png\"]").getInt("status"));
        assertEquals(3, app.request("shareImgWX", "[]").getInt("status"));
    }

    @Test
    public void miniProgramRequestsWithoutWeChat() throws Exception {
        App app = new App();
        // Without WeChat the call shows only the install toast and sends no answer for its id, as
        // the next two lines check.
        String id = app.send("shareToWXMiniProgram", "[{\"path\":\"p\",\"title\":\"t\",\"img\":\"i\"}]");
        App.idle();
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(!app.web.getLastLoadedUrl().contains("('" + id + "'"));
        // No argument answers status 1 here, not the 3 the other calls use.
        assertEquals(1, app.request("shareToWXMiniProgram", "[]").getInt("status"));

        // Without WeChat the request cannot be sent, so the answer is status 4 with that message.
        JSONObject open = app.request("openWxMiniProgram", "[{\"path\":\"pages/a\",\"params\":{\"k\":\"a b\"}}]");
        assertEquals(4, open.getInt("status"));
        assertEquals("发送请求失败，请确认已安装微信且已授权拉起小程序", open.getString("error"));
        assertEquals(3, app.request("openWxMiniProgram", "[]").getInt("status"));
    }

    @Test
    public void wechatPayWithoutWeChat() throws Exception {
        App app = new App();
        // A payment object missing its other fields is status 3.
        assertEquals(3, app.request("wechatPay", "[{\"appid\":\"a\"}]").getInt("status"));
        JSONObject pay = app.request("wechatPay", "[{\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"x\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"0123456789abcdef\"}]");
        assertEquals(4, pay.getInt("status"));
        // The failed send leaves no pending id in the holder.
        assertNull(WXPayCallbackHolder.consumeId());
    }

    @Test
    public void payEntryActivityHandsThePayResultToThePage() throws Exception {
        App app = new App();
        // The holder gets the activity's X5 WebView, through which the result is answered.
        WebView webView = app.activity.findViewById(R.id.webView);
        String[] expected = {
                "{\"status\":0,\"data\":{\"result\":\"success\"}}",
                "{\"status\":1,\"error\":\"用户取消支付\"}",
                "{\"status\":2,\"error\":\"errCode=-1,errStr=fail\"}"};
        // 0 is success; -2 is the user cancel, status 1; -1 is another failure, status 2 carrying
        // errCode and errStr, which is why errStr is set only for -1.
        int[] codes = {0, -2, -1};
        for (int i = 0; i < codes.length; i++) {
            WXPayCallbackHolder.set("pay" + i, webView);
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            resp.errStr = codes[i] == -1 ? "fail" : null;
            Activity entry = open(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, resp));
            App.idle();
            // The answer is loaded as a javascript: URL calling XBC.callback with the id and the
            // JSON.
            assertEquals("javascript:XBC.callback('pay" + i + "', " + expected[i] + ")", app.web.getLastLoadedUrl());
            assertTrue(entry.isFinishing());
        }
        // Nothing pending: nothing is sent.
        String last = app.web.getLastLoadedUrl();
        // A default PayResp with nothing pending loads no new URL, and the activity still
        // finishes.
        Activity entry = open(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class, new PayResp()));
        App.idle();
        assertEquals(last, app.web.getLastLoadedUrl());
        assertTrue(entry.isFinishing());
        // A bare intent that WeChat did not build also ends in finish.
        assertTrue(open(WXPayEntryActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void entryActivityClosesAfterAShareResult() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled share result and a bare intent both end in finish.
        assertTrue(open(WXEntryActivity.class, fromWeChat(WXEntryActivity.class, resp)).isFinishing());
        assertTrue(open(WXEntryActivity.class, new Intent()).isFinishing());
    }
}
