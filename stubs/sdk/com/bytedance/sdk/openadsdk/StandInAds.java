// Stand-in for the ad SDK (com.bytedance.sdk.openadsdk), not the real SDK: only the members the app
// calls, written from the app's callers. No network; it delivers plain placeholder ads labelled as ads.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdManager;
import java.util.Collections;
import java.util.List;

/** The placeholder ads behind the stand-in's interfaces. Every callback is posted to the main looper. */
final class StandInAds {
    static final int NO_AD = 20001;
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAds() {}

    static TextView label(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    /** Runs once when the view is attached to a window (at once if it already is). */
    static void onAttached(View view, Runnable action) {
        if (view.isAttachedToWindow()) { MAIN.post(action); return; }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { v.removeOnAttachStateChangeListener(this); MAIN.post(action); }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    static boolean fillable(AdSlot slot) {
        return TTAdSdk.isSdkReady() && slot != null && slot.codeId != null && !slot.codeId.isEmpty();
    }

    static final class Native implements TTAdNative {
        private final Context context;

        Native(Context context) { this.context = context; }

        /**
         * The timeout argument is ignored and the ad is delivered on the next main-loop turn; in
         * the SDK it bounds how long the splash load may run before it fails.
         */
        @Override public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onSplashLoadFail(new CSJAdError(NO_AD, "stand-in: no ad")); return; }
                Splash ad = new Splash(context);
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            });
        }

        @Override public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onError(NO_AD, "stand-in: no ad"); return; }
                Video ad = new Video(true);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached();
                listener.onRewardVideoCached(ad);
            });
        }

        @Override public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onError(NO_AD, "stand-in: no ad"); return; }
                Video ad = new Video(false);
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached();
                listener.onFullScreenVideoCached(ad);
            });
        }

        @Override public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onError(NO_AD, "stand-in: no ad"); return; }
                // This is always a list of one ad, whereas the SDK can return several, up to the
                // ad count requested on the slot.
                listener.onFeedAdLoad(Collections.singletonList(new Feed(context)));
            });
        }

        @Override public void loadDrawFeedAd(AdSlot slot, DrawFeedAdListener listener) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onError(NO_AD, "stand-in: no ad"); return; }
                listener.onDrawFeedAdLoad(Collections.singletonList(new Feed(context)));
            });
        }

        @Override public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            MAIN.post(() -> {
                if (!fillable(slot)) { listener.onError(NO_AD, "stand-in: no ad"); return; }
                listener.onNativeExpressAdLoad(Collections.singletonList(new Banner(context, slot)));
            });
        }
    }

    /** Base of the ads: destroy() stops further callbacks. */
    abstract static class Placeholder implements MediationAdManager {
        boolean destroyed;

        public MediationAdManager getMediationManager() { return this; }
        @Override public void destroy() { destroyed = true; }
        @Override public boolean isExpress() { return false; }
    }

    static final class Splash extends Placeholder implements CSJSplashAd {
        private final FrameLayout view;
        private SplashAdListener listener;

        Splash(Context context) {
            view = new FrameLayout(context);
            TextView body = label(context, "广告 · 开屏示例\n（广告 SDK 替身的占位广告）", Color.rgb(38, 70, 120));
            body.setOnClickListener(v -> { if (!destroyed && listener != null) listener.onSplashAdClick(this); });
            view.addView(body, new FrameLayout.LayoutParams(-1, -1));
            TextView skip = label(context, "跳过", Color.argb(160, 0, 0, 0));
            skip.setContentDescription("跳过广告");
            skip.setOnClickListener(v -> { if (!destroyed && listener != null) listener.onSplashAdClose(this, 1); });
            view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            onAttached(view, () -> { if (!destroyed && listener != null) listener.onSplashAdShow(this); });
        }

        @Override public View getSplashView() { return destroyed ? null : view; }
        @Override public void setSplashAdListener(SplashAdListener value) { listener = value; }
    }

    static final class Video extends Placeholder implements TTRewardVideoAd, TTFullScreenVideoAd {
        private final boolean reward;
        private RewardAdInteractionListener rewardListener;
        private FullScreenVideoAdInteractionListener fullscreenListener;
        private View overlay;

        Video(boolean reward) { this.reward = reward; }

        @Override public void setRewardAdInteractionListener(RewardAdInteractionListener value) { rewardListener = value; }
        @Override public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener value) { fullscreenListener = value; }
        @Override public void showRewardVideoAd(Activity activity) { show(activity); }
        @Override public void showFullScreenVideoAd(Activity activity) { show(activity); }

        private void show(Activity activity) {
            if (destroyed || overlay != null) throw new IllegalStateException("stand-in: ad already shown or destroyed");
            FrameLayout frame = new FrameLayout(activity);
            frame.setClickable(true);
            TextView body = label(activity, reward ? "激励视频广告 · 示例\n（广告 SDK 替身的占位广告）" : "全屏视频广告 · 示例\n（广告 SDK 替身的占位广告）", Color.rgb(90, 40, 110));
            body.setOnClickListener(v -> {
                if (destroyed) return;
                if (rewardListener != null) rewardListener.onAdVideoBarClick();
                if (fullscreenListener != null) fullscreenListener.onAdVideoBarClick();
            });
            frame.addView(body, new FrameLayout.LayoutParams(-1, -1));
            TextView close = label(activity, "关闭", Color.argb(160, 0, 0, 0));
            close.setContentDescription("关闭广告");
            close.setOnClickListener(v -> close());
            frame.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            activity.addContentView(frame, new ViewGroup.LayoutParams(-1, -1));
            overlay = frame;
            MAIN.post(() -> {
                if (destroyed) return;
                if (rewardListener != null) rewardListener.onAdShow();
                if (fullscreenListener != null) fullscreenListener.onAdShow();
            });
        }

        /** The placeholder has no video, so closing counts it as played to the end. */
        private void close() {
            removeOverlay();
            MAIN.post(() -> {
                if (destroyed) return;
                if (rewardListener != null) {
                    rewardListener.onVideoComplete();
                    rewardListener.onRewardArrived(true, 0, null);
                    rewardListener.onRewardVerify(true, 1, "stand-in", 0, null);
                    rewardListener.onAdClose();
                }
                if (fullscreenListener != null) {
                    fullscreenListener.onVideoComplete();
                    fullscreenListener.onAdClose();
                }
            });
        }

        private void removeOverlay() {
            if (overlay != null && overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
        }

        @Override public void destroy() { super.destroy(); removeOverlay(); }
    }

    static final class Feed extends Placeholder implements TTDrawFeedAd {
        private final Context context;
        private TextView media;
        private MediationExpressRenderListener renderListener;

        Feed(Context context) { this.context = context; }

        @Override public int getInteractionType() { return 3; }
        @Override public ComplianceInfo getComplianceInfo() { return null; }
        @Override public Bitmap getAdLogo() { return null; }
        @Override public String getSource() { return "广告 SDK 替身"; }
        @Override public String getTitle() { return "示例信息流广告"; }
        @Override public String getDescription() { return "这是广告 SDK 替身提供的占位广告。"; }
        @Override public String getButtonText() { return "查看详情"; }
        @Override public List<TTImage> getImageList() { return Collections.emptyList(); }
        @Override public int getAdViewWidth() { return 0; }
        @Override public int getAdViewHeight() { return 0; }
        @Override public void setActivityForDownloadApp(Activity activity) {}

        @Override public View getAdView() {
            if (media == null) media = label(context, "广告 · 示例素材", Color.rgb(30, 110, 90));
            return media;
        }

        @Override public void registerViewForInteraction(ViewGroup container, List<ImageView> images, List<View> clickViews, List<View> creativeViews, View dislikeView, TTNativeAd.AdInteractionListener listener) {
            for (View view : clickViews) view.setOnClickListener(v -> { if (!destroyed) listener.onAdClicked(v, this); });
            for (View view : creativeViews) view.setOnClickListener(v -> { if (!destroyed) listener.onAdCreativeClick(v, this); });
            onAttached(container, () -> { if (!destroyed) listener.onAdShow(this); });
        }

        @Override public void setExpressRenderListener(MediationExpressRenderListener value) { renderListener = value; }

        @Override public void render() {
            MAIN.post(() -> { if (!destroyed && renderListener != null) renderListener.onRenderSuccess(getAdView(), -1f, -2f, false); });
        }
    }

    static final class Banner extends Placeholder implements TTNativeExpressAd {
        private final TextView view;
        private final AdSlot slot;
        private ExpressAdInteractionListener listener;

        Banner(Context context, AdSlot slot) {
            this.slot = slot;
            view = label(context, "广告 · 横幅示例", Color.rgb(120, 80, 30));
            view.setOnClickListener(v -> { if (!destroyed && listener != null) listener.onAdClicked(v, 0); });
            onAttached(view, () -> { if (!destroyed && listener != null) listener.onAdShow(view, 0); });
        }

        @Override public void setExpressInteractionListener(ExpressAdInteractionListener value) { listener = value; }
        @Override public View getExpressAdView() { return view; }

        @Override public void render() {
            MAIN.post(() -> { if (!destroyed && listener != null) listener.onRenderSuccess(view, slot.expressWidth, slot.expressHeight); });
        }
    }
}
