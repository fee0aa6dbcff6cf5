package com.alvifen.source;

/**
 * Ids of color resources, resolved at runtime through Resources.
 */
public final class R$color {
  public static int black = 2131099681;
  public static int click_text_color = 2131099694;
  public static int colorAccent = 2131099695;
  public static int colorPrimary = 2131099696;
  public static int colorPrimaryDark = 2131099697;
  public static int colorText = 2131099698;
  public static int white = 2131100292;

  private R$color() {}
}
