/*
 * Wraps a phone-number authentication SDK helper. warmUp only registers the SDK secret on an
 * instance whose listener ignores results. getToken registers a real listener, styles the SDK
 * login page, checks the environment and requests a login token with a five-second timeout.
 * Results reach the caller's TokenCallback from inside that listener. The listener reaches the
 * helper through a one-element array so it can close the login page.
 */
package com.velsano.xbc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

/**
 * 手机号一键登录管理器
 * 封装阿里云 PhoneNumberAuthHelper SDK，负责获取本机号码认证的 token
 */
public class PhoneAuthManager {

    private static final String TAG = "PhoneAuthManager";
    /**
     * Passed to getLoginToken, in milliseconds.
     */
    private static final int TOKEN_TIMEOUT_MS = 5000;

    // 状态栏颜色
    private static final int COLOR_STATUS = Color.parseColor("#2b3030");
    // 导航栏背景色
    private static final int COLOR_NAV_BG = Color.parseColor("#424D58");

    /**
     * 获取 token 的回调接口
     */
    public interface TokenCallback {
        /**
         * 获取成功
         * @param token SDK 返回的 token
         */
        void onSuccess(String token);

        /**
         * 获取失败
         * @param errorCode 错误码
         * @param errorMsg  错误描述
         */
        void onFailure(String errorCode, String errorMsg);
    }

    /**
     * 预初始化 SDK
     * @param context Context
     */
    public static void warmUp(Context context) {
        // The empty listener is there because warmUp only configures the secret; getToken supplies
        // its own listener for real results.
        PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(context, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
            }
            @Override
            public void onTokenFailed(String s) {
            }
        });
        helper.setAuthSDKInfo(Config.ALIYUN_PHONE_AUTH_SECRET);
        Log.d(TAG, "warmUp \u5b8c\u6210");
    }

    /**
     * 使用本地 logo 生成圆角 Drawable，圆角半径为 16dp
     */
    private static Drawable createRoundedLogo(Activity activity) {
        // Any exception while decoding or wrapping the logo yields null, so getToken keeps the
        // path-based logo.
        try {
            Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
            // decodeResource returns null when the resource cannot be decoded as a bitmap.
            if (src == null) return null;
            // Converts 16dp to pixels; at density 3.0 the radius is 48 px.
            float radiusPx = activity.getResources().getDisplayMetrics().density * 16f;
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                    activity.getResources(), src);
            rounded.setCornerRadius(radiusPx);
            return rounded;
        } catch (Exception e) {
            Log.w(TAG, "\u521b\u5efa\u5706\u89d2 logo \u5931\u8d25\uff0c\u56de\u9000\u5230\u539f\u59cb\u56fe\u7247", e);
            return null;
        }
    }

    /**
     * 获取本机号码认证 token
     * @param activity   当前 Activity
     * @param callback   获取结果回调
     */
    public static void getToken(Activity activity, TokenCallback callback) {
        // A one-element array is used because the anonymous listener must reach the helper, which
        // getInstance only returns after the listener is built; a captured local must be
        // effectively final.
        PhoneNumberAuthHelper[] helperHolder = new PhoneNumberAuthHelper[1];

        helperHolder[0] = PhoneNumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String accessToken) {
                Log.d(TAG, "onTokenSuccess: " + accessToken);
                try {
                    // The success listener can also receive other codes. Those are ignored, and
                    // the caller's callback is not invoked for them.
                    TokenRet tokenRet = TokenRet.fromJson(accessToken);
                    // 只处理获取 token 成功的返回码，其他返回码忽略
                    if ("600000".equals(tokenRet.getCode())) {
                        // The null check covers a listener call that arrives before
                        // helperHolder[0] has been assigned.
                        if (helperHolder[0] != null) {
                            helperHolder[0].quitLoginPage();
                        }
                        callback.onSuccess(tokenRet.getToken());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "\u89e3\u6790 token \u5931\u8d25", e);
                    if (helperHolder[0] != null) {
                        helperHolder[0].quitLoginPage();
                    }
                    // A parse failure is reported under the fixed code "PARSE_ERROR".
                    callback.onFailure("PARSE_ERROR", e.getMessage());
                }
            }

            @Override
            public void onTokenFailed(String errorMsg) {
                Log.w(TAG, "onTokenFailed: " + errorMsg);
                // The login page is closed first, then the failure is classified.
                if (helperHolder[0] != null) {
                    helperHolder[0].quitLoginPage();
                }
                try {
                    TokenRet tokenRet = TokenRet.fromJson(errorMsg);
                    // A null parse result maps to "UNKNOWN".
                    String code = tokenRet != null ? tokenRet.getCode() : "UNKNOWN";
                    // Code 700000 gets its own fixed message; any other code gets a message that
                    // wraps the raw errorMsg.
                    String msg = "700000".equals(code) ? "\u7528\u6237\u53d6\u6d88\u767b\u5f55" : ("\u83b7\u53d6 token \u5931\u8d25\uff1a" + errorMsg);
                    callback.onFailure(code, msg);
                } catch (Exception e) {
                    // If the failure text cannot be parsed, the raw text is passed through under
                    // "UNKNOWN".
                    callback.onFailure("UNKNOWN", errorMsg);
                }
            }
        });

        helperHolder[0].setAuthSDKInfo(Config.ALIYUN_PHONE_AUTH_SECRET);

        // A null result leaves only the path-based logo from setLogoImgPath below.
        Drawable roundedLogo = createRoundedLogo(activity);

        AuthUIConfig.Builder authUIConfigBuilder = new AuthUIConfig.Builder()
                // 隐藏 SDK 内置导航栏
                .setNavHidden(true)
                .setStatusBarColor(COLOR_STATUS)
                .setLightColor(false)
                .setLogoImgPath("logo")
                .setLogoWidth(80)
                .setLogoHeight(80)
                .setLogBtnBackgroundPath("btn_login_green")
                .setSwitchAccHidden(false)
                // 隐私协议
                .setPrivacyOffsetY(400)
                .setPrivacyBefore("\u767b\u5f55\u5373\u540c\u610f")
                .setAppPrivacyOne("\u300a\u5c0f\u5e2e\u83dc\u7528\u6237\u534f\u8bae\u300b", "http://www.company.example/user.html")
                .setAppPrivacyTwo("\u300a\u5c0f\u5e2e\u83dc\u9690\u79c1\u653f\u7b56\u300b", "http://www.company.example/privacy.html")
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#478ff3"))
                 // 协议网页的状态栏与导航栏样式
                 .setWebViewStatusBarColor(COLOR_STATUS)
                 .setWebNavColor(COLOR_NAV_BG)
                 .setWebNavTextColor(Color.WHITE)
                 .setWebHiddeProgress(true)
                 // 竖屏展示
                 .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // 通过反射设置圆角 logo，SDK 不支持时保留 setLogoImgPath 的设置
        if (roundedLogo != null) {
            // getMethod throws when the builder lacks this method, and the catch keeps the path
            // logo. The invoke happens before create(), so the drawable becomes part of the built
            // config.
            try {
                authUIConfigBuilder.getClass()
                        .getMethod("setLogoImgDrawable", Drawable.class)
                        .invoke(authUIConfigBuilder, roundedLogo);
                Log.d(TAG, "\u5df2\u901a\u8fc7 setLogoImgDrawable \u8bbe\u7f6e\u5706\u89d2 logo");
            } catch (Exception e) {
                Log.w(TAG, "SDK \u4e0d\u652f\u6301 setLogoImgDrawable\uff0c\u4f7f\u7528 setLogoImgPath \u56de\u9000: " + e.getMessage());
            }
        }

        // Runs after the listener and secret are in place: apply the UI config, check the
        // environment, then request the token. Its outcome arrives through the listener above.
        helperHolder[0].setAuthUIConfig(authUIConfigBuilder.create());
        helperHolder[0].checkEnvAvailable();
        helperHolder[0].getLoginToken(activity, TOKEN_TIMEOUT_MS);
    }

}
