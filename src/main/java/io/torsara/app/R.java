package io.torsara.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_bg = 2131099709;

    private color() {}
  }

  public static final class drawable {
    public static int ic_brand = 2131230886;

    public static int ic_launcher_background = 2131230893;

    public static int ic_osd_alert = 2131230894;

    public static int ic_osd_back = 2131230895;

    public static int ic_osd_ff = 2131230896;

    public static int ic_osd_mute = 2131230897;

    public static int ic_osd_pause = 2131230898;

    public static int ic_osd_play = 2131230899;

    public static int ic_osd_rw = 2131230900;

    public static int ic_osd_speed = 2131230901;

    public static int ic_osd_volume = 2131230902;

    public static int ic_stat_notify = 2131230903;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int action_resume_player = 2131755035;

    public static int action_resume_player_desc = 2131755036;

    public static int action_service_running = 2131755037;

    public static int action_service_stopped = 2131755038;

    public static int action_toggle_service = 2131755039;

    public static int app_name = 2131755041;

    public static int app_tagline = 2131755042;

    public static int btn_cancel = 2131755043;

    public static int btn_check_now = 2131755044;

    public static int btn_close = 2131755045;

    public static int btn_download_install = 2131755046;

    public static int btn_save = 2131755047;

    public static int endpoint_offline = 2131755055;

    public static int error_playback_desc = 2131755056;

    public static int error_playback_desc_codec = 2131755057;

    public static int error_playback_desc_conn_reset = 2131755058;

    public static int error_playback_desc_dns = 2131755059;

    public static int error_playback_desc_format = 2131755060;

    public static int error_playback_desc_http = 2131755061;

    public static int error_playback_desc_loopback = 2131755062;

    public static int error_playback_desc_timeout = 2131755063;

    public static int error_playback_desc_tls = 2131755064;

    public static int error_playback_desc_tls_cert = 2131755065;

    public static int error_playback_desc_unreachable = 2131755066;

    public static int error_playback_title = 2131755067;

    public static int guide_step_1 = 2131755122;

    public static int guide_step_2 = 2131755123;

    public static int guide_step_3 = 2131755124;

    public static int guide_title = 2131755125;

    public static int hint_scroll_more = 2131755126;

    public static int key_back = 2131755127;

    public static int key_ok = 2131755128;

    public static int key_seek = 2131755129;

    public static int key_speed = 2131755130;

    public static int label_device_name = 2131755131;

    public static int label_idle_hint = 2131755132;

    public static int label_no_network_desc = 2131755133;

    public static int label_no_network_title = 2131755134;

    public static int label_now_playing = 2131755135;

    public static int legend_exit = 2131755136;

    public static int legend_play_pause = 2131755137;

    public static int legend_seek = 2131755138;

    public static int legend_speed = 2131755139;

    public static int manufacturer = 2131755140;

    public static int meta_spec_summary = 2131755141;

    public static int model_name = 2131755142;

    public static int notif_channel = 2131755143;

    public static int notif_text = 2131755144;

    public static int notif_title = 2131755145;

    public static int osd_back_again = 2131755146;

    public static int osd_back_again_sub = 2131755147;

    public static int osd_live = 2131755148;

    public static int osd_loading = 2131755149;

    public static int osd_muted = 2131755150;

    public static int osd_paused = 2131755151;

    public static int osd_playing = 2131755152;

    public static int osd_speed_label = 2131755153;

    public static int osd_watched = 2131755154;

    public static int pill_active = 2131755155;

    public static int pill_checking = 2131755156;

    public static int pill_edit = 2131755157;

    public static int pill_live = 2131755158;

    public static int pill_off = 2131755159;

    public static int pill_on = 2131755160;

    public static int pill_stopped = 2131755161;

    public static int preset_name_1 = 2131755162;

    public static int preset_name_2 = 2131755163;

    public static int preset_name_3 = 2131755164;

    public static int preset_name_4 = 2131755165;

    public static int rename_modal_sub = 2131755166;

    public static int rename_modal_title = 2131755167;

    public static int rename_presets_label = 2131755168;

    public static int section_controls = 2131755170;

    public static int setting_autostart = 2131755171;

    public static int setting_autostart_off = 2131755172;

    public static int setting_autostart_on = 2131755173;

    public static int setting_autostart_on_overlay_hint = 2131755174;

    public static int setting_language = 2131755175;

    public static int setting_language_desc = 2131755176;

    public static int setting_language_pill = 2131755177;

    public static int setting_rename = 2131755178;

    public static int setting_rename_desc = 2131755179;

    public static int setting_updates = 2131755180;

    public static int setting_updates_available = 2131755181;

    public static int setting_updates_checking = 2131755182;

    public static int setting_updates_off = 2131755183;

    public static int setting_updates_on = 2131755184;

    public static int status_error = 2131755186;

    public static int status_loading = 2131755187;

    public static int status_no_network = 2131755188;

    public static int status_paused = 2131755189;

    public static int status_playing = 2131755190;

    public static int status_ready = 2131755191;

    public static int status_service_stopped = 2131755192;

    public static int update_modal_sub = 2131755193;

    public static int update_modal_title = 2131755194;

    public static int update_scroll_hint = 2131755195;

    public static int update_status_available = 2131755196;

    public static int update_status_checking = 2131755197;

    public static int update_status_disabled = 2131755198;

    public static int update_status_downloading = 2131755199;

    public static int update_status_error = 2131755200;

    public static int update_status_idle = 2131755201;

    public static int update_status_integrity_error = 2131755202;

    public static int update_status_no_installer = 2131755203;

    public static int update_status_permission = 2131755204;

    public static int update_status_uptodate = 2131755205;

    public static int update_status_verifying = 2131755206;

    public static int update_toggle_desc = 2131755207;

    public static int update_toggle_title = 2131755208;

    private string() {}
  }

  public static final class style {
    public static int Theme_TorsaRa = 2131820847;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131951616;

    private xml() {}
  }
}
