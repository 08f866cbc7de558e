/*
 * Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth), which no
 * registry serves: only the members that PhoneAuthManager calls. There is no carrier network
 * here, so it issues no token: getLoginToken answers once, through onTokenFailed, with a TokenRet
 * JSON that carries a failure code and says why.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    public static final String CODE_NO_CARRIER = "-1";
    private static PhoneNumberAuthHelper instance;
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {
    }

    /** One helper for the app; each call hands it the listener for the next answer. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public void setAuthSDKInfo(String secret) {
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    /** Nothing to check without a carrier network; getLoginToken gives the answer. */
    public void checkEnvAvailable() {
    }

    public void getLoginToken(Context context, int timeoutMs) {
        TokenResultListener target = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                target.onTokenFailed(new JSONObject()
                        .put("code", CODE_NO_CARRIER)
                        .put("msg", "no carrier network: this sign-in SDK is a stand-in and issues no token")
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** No login page is ever shown. */
    public void quitLoginPage() {
    }
}
