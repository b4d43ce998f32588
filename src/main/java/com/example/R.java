package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f060021;

    public static int purple_200 = 0x7f060082;

    public static int purple_500 = 0x7f060083;

    public static int purple_700 = 0x7f060084;

    public static int teal_200 = 0x7f060091;

    public static int teal_700 = 0x7f060092;

    public static int white = 0x7f060097;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_auto_downloads = 0x7f0800a6;

    public static int ic_auto_favorites = 0x7f0800a7;

    public static int ic_auto_playlists = 0x7f0800a8;

    public static int ic_auto_radios = 0x7f0800a9;

    public static int ic_auto_recents = 0x7f0800aa;

    public static int ic_auto_shuffle = 0x7f0800ab;

    public static int ic_launcher_background = 0x7f0800d5;

    public static int ic_launcher_foreground = 0x7f0800d6;

    public static int ic_launcher_logo_inset = 0x7f0800d7;

    public static int ic_upmusic_logo = 0x7f080162;

    public static int ic_widget_fav_off = 0x7f08016b;

    public static int ic_widget_fav_on = 0x7f08016c;

    public static int ic_widget_music_note = 0x7f08016d;

    public static int ic_widget_next = 0x7f08016e;

    public static int ic_widget_pause = 0x7f08016f;

    public static int ic_widget_play = 0x7f080170;

    public static int ic_widget_prev = 0x7f080171;

    public static int img_album_placeholder = 0x7f080172;

    public static int img_empty_library = 0x7f080173;

    public static int img_upmusic_hero = 0x7f080174;

    public static int widget_art_placeholder = 0x7f080218;

    public static int widget_bg_rounded = 0x7f080219;

    public static int widget_play_btn_bg = 0x7f08021a;
  }

  public static final class font {
    private font() {}

    public static int jetbrains_mono = 0x7f090000;

    public static int outfit = 0x7f090001;

    public static int plus_jakarta_sans = 0x7f090002;
  }

  public static final class id {
    private id() {}

    public static int widget_art_container = 0x7f0a014a;

    public static int widget_art_fallback_icon = 0x7f0a014b;

    public static int widget_artwork = 0x7f0a014c;

    public static int widget_badge = 0x7f0a014d;

    public static int widget_btn_favorite = 0x7f0a014e;

    public static int widget_btn_next = 0x7f0a014f;

    public static int widget_btn_play_pause = 0x7f0a0150;

    public static int widget_btn_prev = 0x7f0a0151;

    public static int widget_root = 0x7f0a0152;

    public static int widget_subtitle = 0x7f0a0153;

    public static int widget_title = 0x7f0a0154;
  }

  public static final class layout {
    private layout() {}

    public static int widget_up_music = 0x7f0d0051;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int action_add_to_playlist = 0x7f0f001b;

    public static int action_cancel = 0x7f0f001c;

    public static int action_create = 0x7f0f001d;

    public static int action_delete = 0x7f0f001e;

    public static int action_download_offline = 0x7f0f001f;

    public static int action_play_all = 0x7f0f0020;

    public static int action_play_next = 0x7f0f0021;

    public static int action_remove_download = 0x7f0f0022;

    public static int action_remove_track = 0x7f0f0023;

    public static int action_share_card = 0x7f0f0024;

    public static int action_shuffle_all = 0x7f0f0025;

    public static int action_view_artist = 0x7f0f0026;

    public static int app_name = 0x7f0f0028;

    public static int artist_bio_loading = 0x7f0f0029;

    public static int artist_bio_title = 0x7f0f002a;

    public static int artist_catalogs_title = 0x7f0f002b;

    public static int artist_empty_tracks = 0x7f0f002c;

    public static int artist_profile_badge = 0x7f0f002d;

    public static int artist_refresh_cd = 0x7f0f002e;

    public static int artist_retry = 0x7f0f002f;

    public static int artist_since_year = 0x7f0f0030;

    public static int artist_tracks_title = 0x7f0f0031;

    public static int auto_action_favorite = 0x7f0f0032;

    public static int auto_action_unfavorite = 0x7f0f0033;

    public static int auto_auth_required_message = 0x7f0f0034;

    public static int auto_auth_resolution_label = 0x7f0f0035;

    public static int auto_folder_downloads_subtitle = 0x7f0f0036;

    public static int auto_folder_downloads_title = 0x7f0f0037;

    public static int auto_group_catalog_picks = 0x7f0f0038;

    public static int auto_group_continuous_radios = 0x7f0f0039;

    public static int auto_group_live_radios = 0x7f0f003a;

    public static int auto_group_playlists = 0x7f0f003b;

    public static int auto_group_quick_access = 0x7f0f003c;

    public static int auto_group_recently_played = 0x7f0f003d;

    public static int auto_group_tracks = 0x7f0f003e;

    public static int auto_playlist_track_count = 0x7f0f003f;

    public static int auto_shuffle_favorites = 0x7f0f0040;

    public static int auto_shuffle_playlist = 0x7f0f0041;

    public static int auto_tab_favorites = 0x7f0f0042;

    public static int auto_tab_playlists = 0x7f0f0043;

    public static int auto_tab_radios = 0x7f0f0044;

    public static int auto_tab_recents = 0x7f0f0045;

    public static int car_mode_audio = 0x7f0f004d;

    public static int car_mode_badge = 0x7f0f004e;

    public static int car_mode_exit = 0x7f0f004f;

    public static int car_mode_favorite = 0x7f0f0050;

    public static int car_mode_favorited = 0x7f0f0051;

    public static int car_mode_gestures_hint = 0x7f0f0052;

    public static int car_mode_norm_active = 0x7f0f0053;

    public static int car_mode_shuffle = 0x7f0f0054;

    public static int card_all_tracks = 0x7f0f0055;

    public static int card_liked_songs = 0x7f0f0056;

    public static int cd_album_art = 0x7f0f0084;

    public static int cd_back = 0x7f0f0085;

    public static int cd_car_mode = 0x7f0f0086;

    public static int cd_collapse_player = 0x7f0f0087;

    public static int cd_connect_device = 0x7f0f0088;

    public static int cd_dismiss_expiry_banner = 0x7f0f0089;

    public static int cd_download_offline = 0x7f0f008a;

    public static int cd_downloaded_offline = 0x7f0f008b;

    public static int cd_downloading_offline = 0x7f0f008c;

    public static int cd_equalizer = 0x7f0f008d;

    public static int cd_favorite = 0x7f0f008e;

    public static int cd_more_options = 0x7f0f008f;

    public static int cd_next = 0x7f0f0090;

    public static int cd_open_artist = 0x7f0f0091;

    public static int cd_pause = 0x7f0f0092;

    public static int cd_play = 0x7f0f0093;

    public static int cd_previous = 0x7f0f0094;

    public static int cd_queue = 0x7f0f0095;

    public static int cd_refresh_live_radios = 0x7f0f0096;

    public static int cd_repeat = 0x7f0f0097;

    public static int cd_share_card = 0x7f0f0098;

    public static int cd_shuffle = 0x7f0f0099;

    public static int client_account_cd = 0x7f0f009a;

    public static int client_account_code_label = 0x7f0f009b;

    public static int client_account_copied = 0x7f0f009c;

    public static int client_account_copy_code = 0x7f0f009d;

    public static int client_account_expiring_cd = 0x7f0f009e;

    public static int client_account_expiry_label = 0x7f0f009f;

    public static int client_account_plan_label = 0x7f0f00a0;

    public static int client_account_refresh = 0x7f0f00a1;

    public static int client_account_renew_soon_badge = 0x7f0f00a2;

    public static int client_account_renew_subtitle = 0x7f0f00a3;

    public static int client_account_renew_title = 0x7f0f00a4;

    public static int client_account_title = 0x7f0f00a5;

    public static int client_account_update_available_cd = 0x7f0f00a6;

    public static int client_account_update_subtitle = 0x7f0f00a7;

    public static int client_account_update_subtitle_generic = 0x7f0f00a8;

    public static int client_account_update_title = 0x7f0f00a9;

    public static int client_activate_button = 0x7f0f00aa;

    public static int client_activating = 0x7f0f00ab;

    public static int client_brand_pill = 0x7f0f00ac;

    public static int client_checking_access = 0x7f0f00ad;

    public static int client_code_helper = 0x7f0f00ae;

    public static int client_code_label = 0x7f0f00af;

    public static int client_code_placeholder = 0x7f0f00b0;

    public static int client_email_change = 0x7f0f00b1;

    public static int client_email_code_label = 0x7f0f00b2;

    public static int client_email_code_placeholder = 0x7f0f00b3;

    public static int client_email_label = 0x7f0f00b4;

    public static int client_email_placeholder = 0x7f0f00b5;

    public static int client_email_resend = 0x7f0f00b6;

    public static int client_email_resend_countdown = 0x7f0f00b7;

    public static int client_email_verify_subtitle = 0x7f0f00b8;

    public static int client_email_verify_title = 0x7f0f00b9;

    public static int client_expired_banner_desc = 0x7f0f00ba;

    public static int client_expired_banner_title = 0x7f0f00bb;

    public static int client_expired_renew_cta = 0x7f0f00bc;

    public static int client_feature_hd = 0x7f0f00bd;

    public static int client_feature_offline = 0x7f0f00be;

    public static int client_feature_radios = 0x7f0f00bf;

    public static int client_login_renew_cta = 0x7f0f00c0;

    public static int client_logout_button = 0x7f0f00c1;

    public static int client_mercadopago_login_hint = 0x7f0f00c2;

    public static int client_name_label = 0x7f0f00c3;

    public static int client_phone_label = 0x7f0f00c4;

    public static int client_phone_placeholder = 0x7f0f00c5;

    public static int client_reg_success_desc = 0x7f0f00c6;

    public static int client_reg_success_title = 0x7f0f00c7;

    public static int client_register_badge = 0x7f0f00c8;

    public static int client_register_button = 0x7f0f00c9;

    public static int client_register_send_code_button = 0x7f0f00ca;

    public static int client_register_sending_code = 0x7f0f00cb;

    public static int client_registering = 0x7f0f00cc;

    public static int client_renew_dialog_desc = 0x7f0f00cd;

    public static int client_renew_dialog_open = 0x7f0f00ce;

    public static int client_renew_dialog_title = 0x7f0f00cf;

    public static int client_renew_dialog_verify = 0x7f0f00d0;

    public static int client_restricted_blocked_title = 0x7f0f00d1;

    public static int client_restricted_expired_title = 0x7f0f00d2;

    public static int client_restricted_suspended_title = 0x7f0f00d3;

    public static int client_secure_footer = 0x7f0f00d4;

    public static int client_start_listening = 0x7f0f00d5;

    public static int client_switch_code_button = 0x7f0f00d6;

    public static int client_tab_activate = 0x7f0f00d7;

    public static int client_tab_register = 0x7f0f00d8;

    public static int client_welcome_subtitle = 0x7f0f00d9;

    public static int connect_active_device_badge = 0x7f0f00ee;

    public static int connect_connecting = 0x7f0f00ef;

    public static int connect_controlled_by = 0x7f0f00f0;

    public static int connect_disconnect_remote = 0x7f0f00f1;

    public static int connect_no_peers = 0x7f0f00f2;

    public static int connect_no_peers_tip = 0x7f0f00f3;

    public static int connect_no_wifi_devices = 0x7f0f00f4;

    public static int connect_no_wifi_devices_tip = 0x7f0f00f5;

    public static int connect_receiver_active_badge = 0x7f0f00f6;

    public static int connect_receiver_toggle_desc = 0x7f0f00f7;

    public static int connect_receiver_toggle_title = 0x7f0f00f8;

    public static int connect_rescan = 0x7f0f00f9;

    public static int connect_scanning_devices = 0x7f0f00fa;

    public static int connect_section_bluetooth = 0x7f0f00fb;

    public static int connect_section_upmusic = 0x7f0f00fc;

    public static int connect_section_wifi_cast = 0x7f0f00fd;

    public static int connect_sheet_subtitle = 0x7f0f00fe;

    public static int connect_sheet_title = 0x7f0f00ff;

    public static int connect_short_label = 0x7f0f0100;

    public static int connect_switch_bluetooth_cta = 0x7f0f0101;

    public static int connect_switch_bluetooth_hint = 0x7f0f0102;

    public static int connect_this_phone = 0x7f0f0103;

    public static int connect_this_phone_subtitle = 0x7f0f0104;

    public static int connect_volume_label = 0x7f0f0105;

    public static int dialog_clear_downloads_body = 0x7f0f010a;

    public static int dialog_clear_downloads_title = 0x7f0f010b;

    public static int dialog_create_playlist_title = 0x7f0f010c;

    public static int dialog_playlist_desc_label = 0x7f0f010d;

    public static int dialog_playlist_name_label = 0x7f0f010e;

    public static int dialog_remove_download_body = 0x7f0f010f;

    public static int dialog_remove_download_title = 0x7f0f0110;

    public static int eq_bands_title = 0x7f0f0112;

    public static int eq_bass_boost = 0x7f0f0113;

    public static int eq_normalization_desc = 0x7f0f0114;

    public static int eq_normalization_title = 0x7f0f0115;

    public static int eq_reset = 0x7f0f0116;

    public static int eq_sheet_title = 0x7f0f0117;

    public static int expiry_banner_renew_cta = 0x7f0f0132;

    public static int expiry_banner_subtitle_date = 0x7f0f0133;

    public static int expiry_banner_subtitle_default = 0x7f0f0134;

    public static int expiry_banner_title_days = 0x7f0f0135;

    public static int expiry_banner_title_today = 0x7f0f0136;

    public static int expiry_banner_title_tomorrow = 0x7f0f0137;

    public static int expiry_notif_3d_body = 0x7f0f0138;

    public static int expiry_notif_3d_title = 0x7f0f0139;

    public static int expiry_notif_action_renew = 0x7f0f013a;

    public static int expiry_notif_channel_desc = 0x7f0f013b;

    public static int expiry_notif_channel_name = 0x7f0f013c;

    public static int expiry_notif_today_body = 0x7f0f013d;

    public static int expiry_notif_today_title = 0x7f0f013e;

    public static int expiry_pill_days = 0x7f0f013f;

    public static int expiry_pill_today = 0x7f0f0140;

    public static int expiry_pill_tomorrow = 0x7f0f0141;

    public static int filter_albums = 0x7f0f0145;

    public static int filter_all = 0x7f0f0146;

    public static int filter_artists = 0x7f0f0147;

    public static int filter_playlists = 0x7f0f0148;

    public static int filter_tracks = 0x7f0f0149;

    public static int gesture_hud_favorited = 0x7f0f014a;

    public static int gesture_hud_next = 0x7f0f014b;

    public static int gesture_hud_paused = 0x7f0f014c;

    public static int gesture_hud_playing = 0x7f0f014d;

    public static int gesture_hud_previous = 0x7f0f014e;

    public static int gesture_hud_seek_back = 0x7f0f014f;

    public static int gesture_hud_seek_forward = 0x7f0f0150;

    public static int gesture_hud_unfavorited = 0x7f0f0151;

    public static int gesture_hud_volume = 0x7f0f0152;

    public static int gesture_swipe_like = 0x7f0f0153;

    public static int gesture_swipe_liked = 0x7f0f0154;

    public static int gesture_swipe_play_next = 0x7f0f0155;

    public static int gestures_car_mode_desc = 0x7f0f0156;

    public static int gestures_car_mode_title = 0x7f0f0157;

    public static int gestures_cd_open = 0x7f0f0158;

    public static int gestures_cover_swipe_desc = 0x7f0f0159;

    public static int gestures_cover_swipe_title = 0x7f0f015a;

    public static int gestures_double_tap_fav_desc = 0x7f0f015b;

    public static int gestures_double_tap_fav_title = 0x7f0f015c;

    public static int gestures_double_tap_seek_desc = 0x7f0f015d;

    public static int gestures_double_tap_seek_title = 0x7f0f015e;

    public static int gestures_flip_desc = 0x7f0f015f;

    public static int gestures_flip_title = 0x7f0f0160;

    public static int gestures_list_swipe_desc = 0x7f0f0161;

    public static int gestures_list_swipe_title = 0x7f0f0162;

    public static int gestures_mini_player_desc = 0x7f0f0163;

    public static int gestures_mini_player_title = 0x7f0f0164;

    public static int gestures_reset = 0x7f0f0165;

    public static int gestures_section_lists = 0x7f0f0166;

    public static int gestures_section_player = 0x7f0f0167;

    public static int gestures_section_sensors = 0x7f0f0168;

    public static int gestures_sensors_unavailable = 0x7f0f0169;

    public static int gestures_shake_desc = 0x7f0f016a;

    public static int gestures_shake_sensitivity_label = 0x7f0f016b;

    public static int gestures_shake_title = 0x7f0f016c;

    public static int gestures_subtitle = 0x7f0f016d;

    public static int gestures_title = 0x7f0f016e;

    public static int gestures_volume_swipe_desc = 0x7f0f016f;

    public static int gestures_volume_swipe_title = 0x7f0f0170;

    public static int home_empty_desc = 0x7f0f0171;

    public static int home_empty_title = 0x7f0f0172;

    public static int home_greeting_afternoon = 0x7f0f0173;

    public static int home_greeting_evening = 0x7f0f0174;

    public static int home_greeting_morning = 0x7f0f0175;

    public static int home_subtitle = 0x7f0f0176;

    public static int intro_preparing = 0x7f0f017a;

    public static int intro_tagline = 0x7f0f017b;

    public static int library_downloads_title = 0x7f0f017c;

    public static int library_new_playlist = 0x7f0f017d;

    public static int library_no_playlists = 0x7f0f017e;

    public static int library_tab_albums = 0x7f0f017f;

    public static int library_tab_artists = 0x7f0f0180;

    public static int library_tab_playlists = 0x7f0f0181;

    public static int library_tab_tracks = 0x7f0f0182;

    public static int library_title = 0x7f0f0183;

    public static int live_badge = 0x7f0f0184;

    public static int live_now_playing = 0x7f0f0185;

    public static int live_now_playing_song_prefix = 0x7f0f0186;

    public static int live_radios_empty_desc = 0x7f0f0187;

    public static int live_radios_empty_title = 0x7f0f0188;

    public static int live_radios_error_retry = 0x7f0f0189;

    public static int live_radios_filter_all = 0x7f0f018a;

    public static int live_radios_filter_clear = 0x7f0f018b;

    public static int live_radios_filter_featured = 0x7f0f018c;

    public static int live_radios_filter_genres = 0x7f0f018d;

    public static int live_radios_filter_online = 0x7f0f018e;

    public static int live_radios_filter_states = 0x7f0f018f;

    public static int live_radios_loading_more = 0x7f0f0190;

    public static int live_radios_search_placeholder = 0x7f0f0191;

    public static int live_radios_see_all = 0x7f0f0192;

    public static int live_radios_see_all_count = 0x7f0f0193;

    public static int live_radios_sort_featured = 0x7f0f0194;

    public static int live_radios_sort_name = 0x7f0f0195;

    public static int live_radios_sort_popular = 0x7f0f0196;

    public static int live_radios_sort_recent = 0x7f0f0197;

    public static int live_radios_status_offline = 0x7f0f0198;

    public static int live_radios_subtitle = 0x7f0f0199;

    public static int live_radios_voice_prompt = 0x7f0f019a;

    public static int live_reconnecting = 0x7f0f019b;

    public static int live_stream_caption = 0x7f0f019c;

    public static int nav_home = 0x7f0f01ff;

    public static int nav_library = 0x7f0f0200;

    public static int nav_live_radios = 0x7f0f0201;

    public static int nav_search = 0x7f0f0202;

    public static int panel_maintenance_default = 0x7f0f0205;

    public static int panel_maintenance_title = 0x7f0f0206;

    public static int panel_optional_update_button = 0x7f0f0207;

    public static int panel_optional_update_default = 0x7f0f0208;

    public static int panel_optional_update_later = 0x7f0f0209;

    public static int panel_optional_update_title = 0x7f0f020a;

    public static int panel_retry_button = 0x7f0f020b;

    public static int panel_sync_now = 0x7f0f020c;

    public static int panel_syncing = 0x7f0f020d;

    public static int panel_update_button = 0x7f0f020e;

    public static int panel_update_default = 0x7f0f020f;

    public static int panel_update_title = 0x7f0f0210;

    public static int panel_update_version_transition = 0x7f0f0211;

    public static int player_car_mode = 0x7f0f0212;

    public static int player_eq_short = 0x7f0f0213;

    public static int player_equalizer = 0x7f0f0214;

    public static int player_now_playing = 0x7f0f0215;

    public static int player_queue_title = 0x7f0f0216;

    public static int player_sleep_off = 0x7f0f0217;

    public static int player_sleep_timer = 0x7f0f0218;

    public static int player_speed_label = 0x7f0f0219;

    public static int radio_badge = 0x7f0f021a;

    public static int radio_live_badge = 0x7f0f021b;

    public static int radio_now_playing = 0x7f0f021c;

    public static int radio_queue_title = 0x7f0f021d;

    public static int radios_subtitle = 0x7f0f021e;

    public static int search_clear = 0x7f0f0221;

    public static int search_empty_desc = 0x7f0f0222;

    public static int search_empty_title = 0x7f0f0223;

    public static int search_no_results = 0x7f0f0225;

    public static int search_placeholder = 0x7f0f0226;

    public static int search_recent_clear_all = 0x7f0f0227;

    public static int search_recent_remove_cd = 0x7f0f0228;

    public static int search_recent_title = 0x7f0f0229;

    public static int search_voice_cd = 0x7f0f022a;

    public static int search_voice_prompt = 0x7f0f022b;

    public static int search_voice_unavailable = 0x7f0f022c;

    public static int section_albums = 0x7f0f022d;

    public static int section_live_radios = 0x7f0f022e;

    public static int section_panel_catalogs = 0x7f0f022f;

    public static int section_panel_playlists = 0x7f0f0230;

    public static int section_quick_picks = 0x7f0f0231;

    public static int section_radios = 0x7f0f0232;

    public static int section_recently_added = 0x7f0f0233;

    public static int section_recently_played = 0x7f0f0234;

    public static int section_top_tracks = 0x7f0f0235;

    public static int share_generating = 0x7f0f0237;

    public static int share_instagram_stories = 0x7f0f0238;

    public static int share_more_apps = 0x7f0f0239;

    public static int share_sheet_subtitle = 0x7f0f023a;

    public static int share_sheet_title = 0x7f0f023b;

    public static int share_whatsapp_status = 0x7f0f023c;

    public static int stats_cd_open = 0x7f0f0240;

    public static int stats_empty_desc = 0x7f0f0241;

    public static int stats_empty_title = 0x7f0f0242;

    public static int stats_hero_badge = 0x7f0f0243;

    public static int stats_metric_favorites = 0x7f0f0244;

    public static int stats_metric_plays = 0x7f0f0245;

    public static int stats_metric_streak = 0x7f0f0246;

    public static int stats_share_cta = 0x7f0f0247;

    public static int stats_share_sheet_title = 0x7f0f0248;

    public static int stats_subtitle = 0x7f0f0249;

    public static int stats_time_caption = 0x7f0f024a;

    public static int stats_title = 0x7f0f024b;

    public static int stats_top_artists_subtitle = 0x7f0f024c;

    public static int stats_top_artists_title = 0x7f0f024d;

    public static int stats_top_tracks_subtitle = 0x7f0f024e;

    public static int stats_top_tracks_title = 0x7f0f024f;

    public static int top_tracks_subtitle = 0x7f0f0256;

    public static int unknown_album = 0x7f0f0257;

    public static int unknown_artist = 0x7f0f0258;

    public static int widget_default_badge = 0x7f0f0259;

    public static int widget_description = 0x7f0f025a;

    public static int widget_idle_subtitle = 0x7f0f025b;

    public static int widget_idle_title = 0x7f0f025c;

    public static int widget_label = 0x7f0f025d;

    public static int widget_playing_badge = 0x7f0f025e;
  }

  public static final class style {
    private style() {}

    public static int Theme_UpMusic = 0x7f10012b;
  }

  public static final class xml {
    private xml() {}

    public static int automotive_app_desc = 0x7f120000;

    public static int backup_rules = 0x7f120001;

    public static int data_extraction_rules = 0x7f120002;

    public static int file_paths = 0x7f120003;

    public static int up_music_widget_info = 0x7f120005;
  }
}
