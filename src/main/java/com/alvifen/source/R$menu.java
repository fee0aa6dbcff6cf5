package com.alvifen.source;

/**
 * Id of the menu resource, inflated through MenuInflater.
 */
public final class R$menu {
  public static int menu_source = 2131623936;

  private R$menu() {}
}
