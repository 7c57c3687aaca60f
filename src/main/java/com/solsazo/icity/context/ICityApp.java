package com.solsazo.icity.context;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.solsazo.icity.utils.ICity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xiaomi.mipush.sdk.MiPushClient;

import cn.jpush.android.api.JPushInterface;

public class ICityApp extends Application {

    private static ICityApp instance;
    private IWXAPI wxApi;

    public static ICityApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * One WeChat API object for the app, made for setting 5.
     */
    public synchronized IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, ICity.getSetting(this, 5), true);
        }
        return wxApi;
    }

    public int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Starts JPush and Xiaomi push with their settings; each hands its registration id to the
     * app's receivers.
     */
    public void initPush() {
        JPushInterface.init(this, ICity.getSetting(this, 1));
        MiPushClient.registerPush(this, ICity.getSetting(this, 2), ICity.getSetting(this, 3));
    }
}
