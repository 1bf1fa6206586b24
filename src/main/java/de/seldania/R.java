package de.seldania;

public final class R {
  public static final class drawable {
    public static final int seldania_logo = 0x7F020000;
    public static final int ic_menu_about = 0x7F02007B;
  }

  public static final class id {
    public static final int appHome = 0x7F090000;
    public static final int check = 0x7F09006A;
    public static final int doNotShowAgainCheckBox = 0x7F09002E;
    public static final int image = 0x7F090069;
  }

  public static final class layout {
    public static final int about_dialog = 0x7F030000;
    public static final int do_not_show_again = 0x7F030005;
    public static final int listitem = 0x7F03000D;
  }

  public static final class string {
    public static final int android_market = 0x7F050003;
    public static final int seldaniaEmail = 0x7F050008;
    public static final int seldaniaHome = 0x7F050009;
    public static final int seldaniaInfo = 0x7F050007;
    public static final int copyright = 0x7F050006;
    public static final int decimalSeperator = 0x7F050004;
    public static final int doNotShowAgain = 0x7F050005;
    public static final int ok = 0x7F050002;
    public static final int pickColor = 0x7F050001;
    public static final int rate = 0x7F05000A;
  }
}
