package com.velsano.xbc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tencent.smtt.sdk.QbSdk;

/**
 * Started by MyApplication in the main process to pre-initialise X5's web core, so the first page
 * opens faster.
 */
public class X5ProcessInitService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        QbSdk.preInit(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
