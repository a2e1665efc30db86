// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
    interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);
        void onAdCreativeClick(View view, TTNativeAd ad);
        void onAdShow(TTNativeAd ad);
    }
}
