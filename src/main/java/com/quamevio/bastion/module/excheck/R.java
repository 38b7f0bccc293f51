package com.quamevio.bastion.module.excheck;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_excheck_foreground = 0x7f040006;
    public static int ic_link_document = 0x7f040007;
    public static int ic_link_tool = 0x7f040008;
    public static int ic_link_waypoint = 0x7f040009;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_excheck = 0x7f080000;
  }

  public static final class color {
    private color() {}

    public static int excheck_icon_background = 0x7f020004;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090003;
  }
}
