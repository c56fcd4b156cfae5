package com.brimenix.crm;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_background = 0x7f030002;
    public static int brand_primary = 0x7f030003;
    public static int brand_surface = 0x7f030004;
    public static int ic_launcher_background = 0x7f030007;
    public static int ic_launcher_splash_background = 0x7f030008;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_clue = 0x7f050006;
    public static int logo = 0x7f050007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
    public static int ic_launcher_foreground = 0x7f090001;
    public static int ic_launcher_foreground_splash = 0x7f090002;
    public static int ic_launcher_round = 0x7f090003;
    public static int ic_launcher_splash = 0x7f090004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
    public static int tab_clues = 0x7f0a0060;
    public static int tab_followup = 0x7f0a0061;
    public static int tab_mine = 0x7f0a0062;
    public static int tab_staff = 0x7f0a0063;
    public static int tab_today = 0x7f0a0064;
    public static int tab_wecom_groups = 0x7f0a0065;
  }

  public static final class style {
    private style() {}

    public static int Theme_Brimenix = 0x7f0b0009;
    public static int Theme_Brimenix_Splash = 0x7f0b000a;
  }
}
