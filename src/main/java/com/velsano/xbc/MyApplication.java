/*
 * Sets up process-wide SDKs at application start, but only in the app's main process.
 * startX5WebProcessPreinitService gives each process its own web view data directory, starts
 * X5ProcessInitService from the main process, and reports whether this is the main process; any
 * other process returns right after. The main process then configures X5 core downloading and its
 * listeners, warms up phone authentication, initializes the printer API, and starts X5 environment
 * initialization last.
 */
package com.velsano.xbc;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebView;

import net.posprinter.POSConnect;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Every other process skips all SDK setup below.
        if (!startX5WebProcessPreinitService()) return;

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5Core) {
                // x5内核初始化完成的回调
                Log.i(TAG, "onViewInitFinished: " + isX5Core);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };
        // 允许非 WiFi 网络下载内核
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.setCoreMinVersion(45912);

        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int resultCode) {
                Log.i(TAG, "onDownloadFinished: "+resultCode );
            }

            @Override
            public void onInstallFinish(int resultCode) {
                Log.i(TAG, "onInstallFinished: "+resultCode );
            }

            @Override
            public void onDownloadProgress(int progress) {
                Log.i(TAG, "Core Downloading: "+progress);
            }

        });

        // 预热手机号认证 SDK
        PhoneAuthManager.warmUp(this);

        //初始化POS打印机API
        POSConnect.init(this);

        //x5内核初始化接口
        QbSdk.initX5Environment(this, cb);
    }
    private boolean startX5WebProcessPreinitService() {
        String currentProcessName = QbSdk.getCurrentProcessName(this);
        // A per-process suffix keeps processes from sharing one web view data directory; it has to
        // be set before any WebView is created in the process.
        WebView.setDataDirectorySuffix(currentProcessName);

        Log.i(TAG, currentProcessName);
        // The main process is the one named after the package.
        if (currentProcessName.equals(getPackageName())) {
            Intent intent = new Intent(this, X5ProcessInitService.class);
            startService(intent);
            return true;
        } else {
            return false;
        }
    }
}
