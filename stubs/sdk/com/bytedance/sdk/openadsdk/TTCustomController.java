// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;

/** The app's privacy answers; the stand-in never reads device data, so these are only kept. */
public abstract class TTCustomController {
    public LocationProvider getTTLocation() { return null; }
    public boolean isCanUseLocation() { return false; }
    public String getDevImei() { return null; }
    public String getDevOaid() { return null; }
    public String getAndroidId() { return null; }
    public String getMacAddress() { return null; }
    public boolean isCanUsePhoneState() { return false; }
    public boolean isCanUseWriteExternal() { return false; }
    public boolean isCanUseAndroidId() { return false; }
    public boolean isCanUseWifiState() { return false; }
    public boolean isCanUsePermissionRecordAudio() { return false; }
    public boolean isCanUseMessage() { return false; }
    public boolean alist() { return false; }
    public MediationPrivacyConfig getMediationPrivacyConfig() { return null; }
}
