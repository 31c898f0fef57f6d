package com.syvora.game;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int mhdrn_splash=2131230843;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int icon=2131558400;
    public static int icon_background=2131558401;
    public static int icon_foreground=2131558402;
  }
  public static final class string {
    private string() {}
    public static int eos_login_protocol_scheme=2131623995;
    public static int godot_project_name_string=2131624011;
  }
  public static final class style {
    private style() {}
    public static int GodotAppMainTheme=2131689641;
    public static int GodotAppSplashTheme=2131689642;
  }
  public static final class xml {
    private xml() {}
    public static int torvito_share_paths=2131820547;
  }
}
