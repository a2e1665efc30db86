// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk.mediation.manager;

/** Per-ad mediation handle: destroy() releases the ad; isExpress() tells a template ad from a self-rendered one. */
public interface MediationAdManager {
    void destroy();
    boolean isExpress();
}
