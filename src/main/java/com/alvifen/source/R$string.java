package com.alvifen.source;

/**
 * Ids of string resources, passed to getString or Toast.makeText. The values are not declared
 * final, so they are read at runtime rather than folded into callers.
 */
public final class R$string {
  /**
   * Used as the notification title in ServiceFg.buildNotification.
   */
  public static int app_name = 2131886108;
  public static int app_not_installed = 2131886109;
  public static int auto_connect_tip = 2131886111;
  public static int bt_permission_reason = 2131886118;
  public static int btn_go_setting = 2131886119;
  public static int btn_requested = 2131886120;
  public static int cast_audio = 2131886121;
  public static int cast_audio_enable = 2131886122;
  public static int connect = 2131886127;
  public static int connect_mode = 2131886128;
  /**
   * Notification text for connection state 2 in ServiceFg.getStatusText.
   */
  public static int connected = 2131886129;
  /**
   * Notification text shared by connection states 1, 5 and 6.
   */
  public static int connecting = 2131886130;
  public static int copyright = 2131886132;
  public static int debug_btn = 2131886133;
  public static int dialog_title_tips = 2131886134;
  public static int disconnect = 2131886135;
  public static int error_freq = 2131886137;
  public static int error_last_version = 2131886139;
  public static int error_network = 2131886140;
  public static int error_server = 2131886141;
  public static int error_system = 2131886142;
  public static int error_unknown = 2131886143;
  public static int help = 2131886148;
  public static int keep_foreground = 2131886152;
  public static int menu_p2p_list = 2131886186;
  public static int mirror_header = 2131886187;
  /**
   * Notification text for connection state 3.
   */
  public static int mirroring = 2131886188;
  public static int mode_usb = 2131886189;
  public static int mode_wifi_p2p = 2131886190;
  public static int mute_sound = 2131886253;
  public static int open_wifi_tips = 2131886255;
  public static int p2p_connecting = 2131886256;
  public static int p2p_device_status_available = 2131886257;
  public static int p2p_device_status_connected = 2131886258;
  public static int p2p_device_status_failed = 2131886259;
  public static int p2p_device_status_invite = 2131886260;
  public static int p2p_device_status_unknown = 2131886261;
  public static int p2p_dialog_title = 2131886262;
  public static int p2p_searching = 2131886263;
  public static int permission_audio_record_summary = 2131886269;
  public static int permission_bt_summary = 2131886270;
  public static int permission_bt_title = 2131886271;
  public static int permission_header = 2131886272;
  public static int permission_nearby_summary = 2131886273;
  public static int permission_notification_summary = 2131886274;
  public static int permission_overlay_summary = 2131886275;
  public static int permission_overlay_title = 2131886276;
  public static int permission_request_all = 2131886277;
  public static int permission_storage_summary = 2131886278;
  public static int permission_storage_title = 2131886279;
  public static int permission_title = 2131886280;
  public static int phone_system_low_summary = 2131886281;
  public static int policy_text = 2131886282;
  public static int policy_title = 2131886283;
  public static int privacy_policy = 2131886285;
  public static int record_permission_reason = 2131886288;
  public static int required_permissions_overlay = 2131886289;
  public static int return_cur_app = 2131886290;
  public static int rule_agree = 2131886291;
  public static int rule_disagree = 2131886292;
  public static int run_background = 2131886293;
  public static int search = 2131886294;
  public static int set_permission = 2131886299;
  public static int settings = 2131886300;
  public static int software_header = 2131886303;
  public static int software_latest_summary = 2131886304;
  public static int software_upgrade = 2131886305;
  public static int software_version = 2131886306;
  public static int start_title = 2131886307;
  public static int storage_permission_reason = 2131886309;
  public static int summary_cast_audio_enable = 2131886310;
  public static int summary_mute_sound = 2131886312;
  public static int summary_new_version = 2131886313;
  public static int summary_permission = 2131886314;
  public static int system_header = 2131886315;
  public static int tip_not_found_device = 2131886316;
  public static int tips_connected = 2131886317;
  public static int tips_mirroring = 2131886318;
  public static int tips_new_version = 2131886319;
  public static int tips_not_connect = 2131886320;
  public static int tips_permission_error = 2131886321;
  public static int tips_permission_error_p2p = 2131886322;
  public static int tips_permission_required = 2131886323;
  public static int tips_set_usb_mode = 2131886324;
  public static int toast_already_set = 2131886326;
  public static int toast_checking = 2131886327;
  public static int toast_download_error = 2131886328;
  public static int toast_mute_sound = 2131886329;
  /**
   * Shown as a long toast when an orientation change is requested without overlay permission.
   */
  public static int toast_no_overlay_permission = 2131886330;
  public static int toast_overlay_permission_fail = 2131886331;
  public static int toast_query = 2131886332;
  public static int toast_start_app_fail = 2131886333;
  public static int upgrade = 2131886334;
  public static int upgrade_btn = 2131886335;
  public static int upgrade_default_info = 2131886336;
  public static int upgrade_download_background = 2131886337;
  public static int upgrade_install = 2131886338;
  public static int upgrade_pkg_size = 2131886339;

  private R$string() {}
}
