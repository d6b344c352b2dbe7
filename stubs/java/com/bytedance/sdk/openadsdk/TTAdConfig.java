// Stand-in for the Pangle (ByteDance open-ad) SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Own code written from the app's callers: only the members the app calls. It serves no ad.
package com.bytedance.sdk.openadsdk;

/** SDK start settings: the app id and name registered with the ad platform. */
public class TTAdConfig {
    private String appId;
    private String appName;

    private TTAdConfig() {
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
