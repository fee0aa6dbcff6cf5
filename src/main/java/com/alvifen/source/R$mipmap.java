package com.alvifen.source;

/**
 * Id of the launcher icon mipmap resource.
 */
public final class R$mipmap {
  public static int ic_launcher = 2131689472;

  private R$mipmap() {}
}
