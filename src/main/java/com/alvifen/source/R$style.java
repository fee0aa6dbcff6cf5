package com.alvifen.source;

/**
 * Ids of theme and style resources referenced by activities and dialogs.
 */
public final class R$style {
  public static int Theme_Srtc_usb = 2131952260;
  public static int Theme_Srtc_usb_Dialog = 2131952261;
  public static int Theme_Srtc_usb_NoActionBar = 2131952262;
  public static int Theme_Srtc_usb_NoActionBar_Translucent = 2131952263;
  public static int Theme_Srtc_usb_NoActionBar_Transparent = 2131952264;

  private R$style() {}
}
