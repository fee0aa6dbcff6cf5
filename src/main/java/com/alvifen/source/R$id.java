package com.alvifen.source;

/**
 * Ids of views and menu items, passed to findViewById or matched against menu item ids.
 */
public final class R$id {
  public static int action_settings = 2131296323;
  public static int autoConnect = 2131296345;
  public static int button1 = 2131296357;
  public static int button2 = 2131296358;
  public static int copyright = 2131296391;
  public static int debugVersion = 2131296400;
  public static int deviceName = 2131296412;
  public static int deviceStatus = 2131296413;
  public static int explode_button = 2131296445;
  public static int funcButton = 2131296463;
  public static int helpText = 2131296473;
  public static int info = 2131296489;
  public static int infoLayout = 2131296490;
  public static int infoText = 2131296491;
  public static int layout_audio_per = 2131296500;
  public static int layout_notification_per = 2131296501;
  public static int logo = 2131296511;
  public static int logoInfoLayout = 2131296512;
  /**
   * Looked up inside the inflated navi_entry overlay view in ServiceFg.showOverlay.
   */
  public static int navi_show_btn = 2131296574;
  public static int p2pDeviceList = 2131296599;
  public static int permissionTip = 2131296611;
  public static int privacy = 2131296619;
  public static int progress = 2131296620;
  public static int root_view = 2131296632;
  public static int setBtnAudioRecord = 2131296675;
  public static int setBtnBt = 2131296676;
  public static int setBtnNearbyDevice = 2131296677;
  public static int setBtnNotification = 2131296678;
  public static int setBtnOverlay = 2131296679;
  public static int settings = 2131296680;
  public static int sizeText = 2131296688;
  public static int statusLayout = 2131296716;
  public static int surface_view = 2131296722;
  public static int tipsTextView = 2131296755;
  public static int upgradeTip = 2131296775;
  public static int versionText = 2131296777;

  private R$id() {}
}
