// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;
import java.util.List;

/**
 * A self-rendered placeholder feed ad (interaction type 3, no download disclosure, no images): its
 * media view is a plain coloured label. onAdShow once the registered container is attached to a window.
 */
public interface TTFeedAd extends TTNativeAd {
    int getInteractionType();
    ComplianceInfo getComplianceInfo();
    Bitmap getAdLogo();
    String getSource();
    String getTitle();
    String getDescription();
    String getButtonText();
    View getAdView();
    List<TTImage> getImageList();
    int getAdViewWidth();
    int getAdViewHeight();
    void setActivityForDownloadApp(Activity activity);
    void registerViewForInteraction(ViewGroup container, List<ImageView> images, List<View> clickViews, List<View> creativeViews, View dislikeView, TTNativeAd.AdInteractionListener listener);
    MediationAdManager getMediationManager();
    void setExpressRenderListener(MediationExpressRenderListener listener);
    void render();
}
