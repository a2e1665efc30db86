// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.List;

public abstract class MediationPrivacyConfig {
    public List<String> getCustomAppList() { return null; }
    public List<String> getCustomDevImeis() { return null; }
    public boolean isCanUseOaid() { return false; }
    public boolean isLimitPersonalAds() { return true; }
    public boolean isProgrammaticRecommend() { return false; }
}
