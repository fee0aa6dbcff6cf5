package com.alvifen.source;

/**
 * Ids of raw resources, read through Resources.openRawResource.
 */
public final class R$raw {
  public static int help = 2131820544;
  public static int privacy = 2131820545;

  private R$raw() {}
}
