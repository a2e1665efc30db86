// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationPrivacyManager;

public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String message);
    }

    private static TTAdConfig config;
    private static final TTAdManager MANAGER = StandInAds.Native::new;
    private static final MediationPrivacyManager MEDIATION = controller -> { if (config != null) config.controller = controller; };

    private TTAdSdk() {}

    /** Accepts any config with an app id; keeps it for start(). */
    public static boolean init(Context context, TTAdConfig value) {
        if (context == null || value == null || value.appId == null || value.appId.isEmpty()) return false;
        config = value;
        return true;
    }

    /** Succeeds at once after init, otherwise fails with code 4000. */
    public static void start(Callback callback) {
        if (config == null) callback.fail(4000, "stand-in SDK: init() was not called");
        else callback.success();
    }

    public static boolean isSdkReady() { return config != null; }

    public static TTAdManager getAdManager() { return MANAGER; }

    public static MediationPrivacyManager getMediationManager() { return config == null ? null : MEDIATION; }
}
