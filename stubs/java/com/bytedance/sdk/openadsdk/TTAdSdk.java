// Stand-in for the Pangle (ByteDance open-ad) SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Own code written from the app's callers: only the members the app calls. It serves no ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;


/** Starts the SDK and hands out its manager. This stand-in's loaders answer every request with onError. */
public final class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    /** The error code a request gets when there is no ad to fill it. */
    static final int ERROR_NO_AD = 20001;

    private static final TTAdManager MANAGER = new NoAdManager();

    private TTAdSdk() {
    }

    public static TTAdManager init(Context context, TTAdConfig config) {
        Log.i(TAG, "init appId " + config.getAppId() + ", appName " + config.getAppName() + " (stand-in: no ads)");
        return MANAGER;
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    private static class NoAdManager implements TTAdManager {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new NoAdNative();
        }

        /**
         * Does nothing here, while the Pangle SDK may ask the user for the runtime permissions it
         * uses, so no permission prompt ever appears with this stub.
         */
        @Override
        public void requestPermissionIfNecessary(Context context) {
        }
    }

    /** Answers every load, as a network SDK would, later on the main thread: no ad. */
    private static class NoAdNative implements TTAdNative {
        private final Handler handler = new Handler(Looper.getMainLooper());

        private static String message(AdSlot adSlot) {
            return "no ad for slot " + (adSlot == null ? null : adSlot.getCodeId());
        }

        @Override
        public void loadSplashAd(final AdSlot adSlot, final SplashAdListener listener, int timeout) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_AD, message(adSlot));
                }
            });
        }

        @Override
        public void loadInteractionExpressAd(final AdSlot adSlot, final NativeExpressAdListener listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_AD, message(adSlot));
                }
            });
        }

        @Override
        public void loadBannerExpressAd(final AdSlot adSlot, final NativeExpressAdListener listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_AD, message(adSlot));
                }
            });
        }

        @Override
        public void loadFullScreenVideoAd(final AdSlot adSlot, final FullScreenVideoAdListener listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ERROR_NO_AD, message(adSlot));
                }
            });
        }
    }
}
