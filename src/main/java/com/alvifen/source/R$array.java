package com.alvifen.source;

/**
 * Ids of string-array resources; each value must match the resource table packaged with the app.
 */
public final class R$array {
  public static int connect_mode_entries = 2130903040;
  public static int connect_mode_values = 2130903041;
  public static int start_app_entries = 2130903042;
  public static int start_app_values = 2130903043;

  private R$array() {}
}
