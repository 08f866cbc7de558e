/*
 * Stand-in for the carrier phone-number sign-in SDK (com.mobile.auth.gatewayauth). See
 * PhoneNumberAuthHelper: no login page is shown, so the settings are taken and not used.
 */
package com.mobile.auth.gatewayauth;

/**
 * Every Builder setter ignores its argument and returns the same builder, so create gives an empty
 * AuthUIConfig, unlike the SDK, whose config carries these login-page settings.
 */
public class AuthUIConfig {
    public static class Builder {
        public Builder setNavHidden(boolean hidden) { return this; }
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setLightColor(boolean light) { return this; }
        public Builder setLogoImgPath(String path) { return this; }
        public Builder setLogoWidth(int width) { return this; }
        public Builder setLogoHeight(int height) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setPrivacyOffsetY(int offsetY) { return this; }
        public Builder setPrivacyBefore(String text) { return this; }
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return this; }
        public Builder setWebViewStatusBarColor(int color) { return this; }
        public Builder setWebNavColor(int color) { return this; }
        public Builder setWebNavTextColor(int color) { return this; }
        public Builder setWebHiddeProgress(boolean hidden) { return this; }
        public Builder setScreenOrientation(int orientation) { return this; }

        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
