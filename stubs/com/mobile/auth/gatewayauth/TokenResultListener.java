/*
 * Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth). See
 * PhoneNumberAuthHelper.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
