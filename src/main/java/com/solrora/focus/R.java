package com.solrora.focus;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int coral = 0x7f02000d;

    public static int cream = 0x7f02000e;

    public static int forest = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int crawling_caterpillar_frames = 0x7f040013;

    public static int ic_launcher_foreground = 0x7f040016;

    public static int ic_nav_drafts = 0x7f040017;

    public static int ic_nav_focus = 0x7f040018;

    public static int ic_nav_notes = 0x7f040019;

    public static int ic_nav_stats = 0x7f04001a;

    public static int ic_settings = 0x7f04001b;

    public static int ic_timer = 0x7f04001c;

    public static int waving_cat_wave_a = 0x7f040029;

    public static int waving_cat_wave_b = 0x7f04002a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int analytics_allow = 0x7f0a0000;

    public static int analytics_decline = 0x7f0a0001;

    public static int analytics_description = 0x7f0a0002;

    public static int analytics_disabled = 0x7f0a0003;

    public static int analytics_enabled = 0x7f0a0004;

    public static int analytics_privacy = 0x7f0a0005;

    public static int analytics_title = 0x7f0a0006;

    public static int analytics_unavailable = 0x7f0a0007;

    public static int analytics_unavailable_description = 0x7f0a0008;

    public static int app_name = 0x7f0a0009;

    public static int gcm_defaultSenderId = 0x7f0a001c;

    public static int google_api_key = 0x7f0a001d;

    public static int google_app_id = 0x7f0a001e;

    public static int google_crash_reporting_api_key = 0x7f0a001f;

    public static int google_storage_bucket = 0x7f0a0020;

    public static int overlay_opacity = 0x7f0a0021;

    public static int overlay_size = 0x7f0a0022;

    public static int project_id = 0x7f0a0023;
  }

  public static final class style {
    private style() {}

    public static int Theme_FuFan = 0x7f0b0005;
  }
}
