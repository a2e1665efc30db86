// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    final String appId;
    final String appName;
    TTCustomController controller;

    private TTAdConfig(Builder builder) {
        appId = builder.appId;
        appName = builder.appName;
        controller = builder.controller;
    }

    public static final class Builder {
        private String appId;
        private String appName;
        private TTCustomController controller;

        public Builder appId(String value) { appId = value; return this; }
        public Builder appName(String value) { appName = value; return this; }
        public Builder debug(boolean value) { return this; }
        public Builder useMediation(boolean value) { return this; }
        public Builder supportMultiProcess(boolean value) { return this; }
        public Builder customController(TTCustomController value) { controller = value; return this; }
        public TTAdConfig build() { return new TTAdConfig(this); }
    }
}
