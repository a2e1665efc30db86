// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import java.util.Map;

/** Download-app disclosure of a feed ad; the stand-in's ads are not download ads and carry none. */
public interface ComplianceInfo {
    String getAppName();
    String getAppVersion();
    String getDeveloperName();
    String getPrivacyUrl();
    String getPermissionUrl();
    String getFunctionDescUrl();
    String getRegUrl();
    Map<String, String> getPermissionsMap();
}
