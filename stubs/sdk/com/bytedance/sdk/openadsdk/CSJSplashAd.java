// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import android.view.View;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;

/** A placeholder splash: show when its view is attached, click on the body, close (type 1) on "跳过". */
public interface CSJSplashAd {
    View getSplashView();
    MediationAdManager getMediationManager();
    void setSplashAdListener(SplashAdListener listener);

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
