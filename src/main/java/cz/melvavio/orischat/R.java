package cz.melvavio.orischat;

/**
 * Automaticky generovaný kód R.
 */
public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int oris_background = 2130837510;
    public static int oris_blue = 2130837511;
    public static int oris_cyan = 2130837512;
    public static int oris_navy = 2130837513;
    public static int white = 2130837516;
  }

  public static final class drawable {
    private drawable() { }

    public static int ic_bubble = 2130968576;
    public static int ic_notification = 2130968583;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }

  public static final class string {
    private string() { }

    public static int app_name = 2131296259;
    public static int messages_channel_name = 2131296340;
    public static int service_channel_name = 2131296346;
    public static int service_notification_text = 2131296347;
    public static int service_notification_title = 2131296348;
  }

  public static final class style {
    private style() { }

    public static int Theme_ORISchat = 2131361801;
    public static int Theme_ORISchat_Bubble = 2131361802;
  }

  public static final class xml {
    private xml() { }

    public static int backup_rules = 2131492864;
    public static int data_extraction_rules = 2131492865;
  }
}
