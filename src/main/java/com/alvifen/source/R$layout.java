package com.alvifen.source;

/**
 * Ids of layout resources; navi_entry is inflated as the floating overlay.
 */
public final class R$layout {
  public static int activity_permission = 2131492892;
  public static int activity_source = 2131492893;
  public static int dialog_upgrade = 2131492910;
  public static int layout_p2p_device = 2131492913;
  public static int navi_entry = 2131492965;
  public static int presentation_content = 2131492988;
  public static int settings_activity = 2131492992;

  private R$layout() {}
}
