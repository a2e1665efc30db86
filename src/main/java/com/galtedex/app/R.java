package com.galtedex.app;

public final class R {
  private R() {
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131230999;

    public static int player_round_back = 2131231270;

    public static int player_round_cast = 2131231271;

    public static int player_round_chevron = 2131231272;

    public static int player_round_close = 2131231273;

    public static int player_round_comment = 2131231274;

    public static int player_round_download = 2131231275;

    public static int player_round_favorite = 2131231276;

    public static int player_round_fullscreen = 2131231277;

    public static int player_round_fullscreen_exit = 2131231278;

    public static int player_round_heart = 2131231279;

    public static int player_round_lock = 2131231280;

    public static int player_round_more = 2131231281;

    public static int player_round_next = 2131231282;

    public static int player_round_pause = 2131231283;

    public static int player_round_play = 2131231284;

    public static int player_round_rotate = 2131231285;

    public static int player_round_settings = 2131231286;

    public static int player_round_share = 2131231287;

    public static int player_round_source = 2131231288;

    public static int player_round_unlock = 2131231289;

    public static int brand_logo = 2131230898;

    public static int brand_symbol = 2131230899;
  }

  public static final class color {
    private color() {
    }

    public static int launcher_background = 2131099756;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131820572;

    public static int download_channel = 2131820589;

    public static int home_empty_title = 2131820608;

    public static int home_empty_message = 2131820609;

    public static int retry = 2131820610;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Galtedex = 2131886403;
  }

  public static final class xml {
    private xml() {
    }

    public static int file_paths = 2132017156;

    public static int ad_network_security_config = 2132017152;

    public static int backup_rules = 2132017153;

    public static int data_extraction_rules = 2132017155;

    public static int gdt_file_path = 2132017157;
  }

  public static final class layout {
    private layout() {
    }

    public static int yue_player_view = 2131558673;
  }
}
