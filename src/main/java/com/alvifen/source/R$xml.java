package com.alvifen.source;

/**
 * Ids of XML resources, such as preference screens and the USB accessory filter.
 */
public final class R$xml {
  public static int file_paths = 2132082688;
  public static int net_config = 2132082689;
  public static int settings_preferences = 2132082690;
  public static int usb_accessory_filter = 2132082691;

  private R$xml() {}
}
