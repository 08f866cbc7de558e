/*
 * Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth): the JSON
 * answer of getLoginToken. See PhoneNumberAuthHelper.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String token;

    public static TokenRet fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        TokenRet ret = new TokenRet();
        ret.code = object.optString("code", null);
        ret.token = object.optString("token", null);
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getToken() {
        return token;
    }
}
