package com.alvifen.source;

/**
 * Ids of drawable resources.
 */
public final class R$drawable {
  public static int dialog_bg = 2131230855;
  public static int ic_add_device = 2131230856;
  public static int ic_debug = 2131230861;
  public static int ic_launcher_background = 2131230863;
  public static int ic_launcher_foreground = 2131230864;
  public static int ic_p2p_cast = 2131230872;
  public static int ic_p2p_list = 2131230873;
  public static int ic_problem = 2131230874;
  /**
   * Small icon of the foreground-service notification built in ServiceFg.
   */
  public static int ic_record_notification = 2131230875;
  public static int ic_search = 2131230876;
  public static int ic_settings = 2131230878;
  public static int ic_upgrade = 2131230879;
  public static int ic_usb_mirror = 2131230880;

  private R$drawable() {}
}
