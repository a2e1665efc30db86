package com.galtedex.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.qingsuan.calculator";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1063;
    public static final String VERSION_NAME = "0.8.44";

    /// 后端 API base URL。
    public static final String API_BASE_URL = "https://app.example";

    /// Android 侧启动加载的开屏广告配置地址。
    public static final String AD_CONFIG_URL =
        "https://app.example/config/ads-config.json";

    /// 广告配置客户端 key。
    public static final String AD_CLIENT_KEY = "YOUR_AD_CLIENT_KEY";

    /// Android 本地广告诊断日志开关，默认关闭。
    public static final boolean AD_DIAGNOSTICS = false;

    /// Ops 渠道。
    public static final String OPS_CHANNEL = "official";

    // ===== slot ID 占位位（构建时为空）=====

    /** GroMore/穿山甲 Application ID。 */
    public static final String GROMORE_APP_ID = "";
    /** 穿山甲 splash slot ID。 */
    public static final String GROMORE_SPLASH_ID = "";
    /** 穿山甲 feed slot ID。 */
    public static final String GROMORE_FEED_ID = "";
    /** 穿山甲 reward ad slot ID。 */
    public static final String GROMORE_REWARD_ID = "";
    /** 穿山甲 fullscreen ad slot ID。 */
    public static final String GROMORE_FULLSCREEN_ID = "";
    /** 穿山甲 interstitial ad slot ID。 */
    public static final String GROMORE_INTERSTITIAL_ID = "";
    /** 穿山甲 banner slot ID。 */
    public static final String GROMORE_BANNER_ID = "";
    /** 穿山甲 draw slot ID。 */
    public static final String GROMORE_DRAW_ID = "";

}
