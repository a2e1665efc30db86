// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
    double getLatitude();
    double getLongitude();
}
