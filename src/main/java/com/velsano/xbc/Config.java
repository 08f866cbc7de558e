/*
 * Holds app-wide settings as static fields; LOCAL_WEB_PATH stays null until initialize runs, so
 * initialize must be called with a Context before any code builds paths from it.
 */
package com.velsano.xbc;

import android.content.Context;

/**
 * 应用配置
 */
public class Config {
    /** 本地网页内容目录（应用私有存储，以 "/" 结尾），由 initialize 设置 */
    public static String LOCAL_WEB_PATH;
    /** 非空时加载该远程调试地址，而不是本地网页 */
    public static String DEV_WEB_URL = "";
    /** 应用服务器地址，更新描述与更新包都从这里取 */
    public static String BASE_URL = "https://www.company.example/";
    /** 号码认证 SDK 密钥 */
    public static String ALIYUN_PHONE_AUTH_SECRET = "YOUR_ALIYUN_PHONE_AUTH_SECRET";

    public static void initialize(Context context) {
        LOCAL_WEB_PATH = context.getFilesDir().getAbsolutePath() + "/web/";
    }
}
