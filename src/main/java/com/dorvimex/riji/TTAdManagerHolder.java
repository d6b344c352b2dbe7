/*
 * Wraps the ad SDK in static methods. init builds a configuration from the app id constant and the
 * app_name string, then starts the SDK with it. get returns the SDK's ad manager.
 */
package com.dorvimex.riji;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.dorvimex.riji.Util.MyLog;

/**
 * 穿山甲广告SDK的初始化和管理类。MyApplication.onCreate 调用 init，各界面通过 get() 取 TTAdManager。
 */
public class TTAdManagerHolder {
    private static final String TAG = "TTAdManagerHolder";
    // 穿山甲平台上注册的应用id
    private static final String AD_APP_ID = "YOUR_CHUANSHANJIA_APP_ID";

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    //step1:接入广告sdk的初始化操作
    public static void init(Context context) {
        TTAdSdk.init(context, buildConfig(context));
        MyLog.i(TAG, "TTAdSdk init");
    }

    /**
     * Only the app id and name are set; every other option keeps the builder's default.
     */
    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(AD_APP_ID)
                .appName(context.getString(R.string.app_name))
                .build();
    }
}
