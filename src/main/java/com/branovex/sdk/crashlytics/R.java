package com.branovex.sdk.crashlytics;

public final class R {
	public static final class xml {
		public static final int preferences_sdk = 0x7f060000;
	}
	public static final class styleable {
		public static final int PlayerView_surface = 0;
		public static final int[] PlayerView = {
			0x7f0100d0
		};
	}
	public static final class style {
		public static final int Widget_Button_Toggle = 0x7f0a014f;
		public static final int playPauseButton = 0x7f0a0159;
	}
	public static final class string {
		public static final int action_playFromStart = 0x7f07003a;
		public static final int action_resumePlayback = 0x7f07003b;
		public static final int action_settings = 0x7f07003c;
		public static final int app_name = 0x7f07003d;
		public static final int audio_languages = 0x7f07003f;
		public static final int audio_track_selection_dialog_title_sdk = 0x7f070040;
		public static final int audio_tracks = 0x7f070041;
		public static final int chapter_image_desc = 0x7f070043;
		public static final int chapter_title_desc = 0x7f070044;
		public static final int common_chapters = 0x7f070047;
		public static final int common_error = 0x7f070048;
		public static final int common_file_not_found = 0x7f070049;
		public static final int common_loading = 0x7f07004a;
		public static final int common_no = 0x7f07004b;
		public static final int common_ok = 0x7f07004c;
		public static final int common_select = 0x7f07004d;
		public static final int common_subtitles = 0x7f07004e;
		public static final int common_success = 0x7f07004f;
		public static final int common_yes = 0x7f070050;
		public static final int contentDescription_cancel = 0x7f070051;
		public static final int contentDescription_download = 0x7f070052;
		public static final int contentDescription_downloading = 0x7f070053;
		public static final int contentDescription_genre = 0x7f070054;
		public static final int contentDescription_icon = 0x7f070055;
		public static final int contentDescription_keywords = 0x7f070056;
		public static final int contentDescription_length = 0x7f070057;
		public static final int contentDescription_logo = 0x7f070058;
		public static final int contentDescription_pause = 0x7f070059;
		public static final int contentDescription_play = 0x7f07005a;
		public static final int contentDescription_separator = 0x7f07005b;
		public static final int contentDescription_settings = 0x7f07005c;
		public static final int contentDescription_stream = 0x7f07005d;
		public static final int contentDescription_year = 0x7f07005e;
		public static final int dash_controll_text_audio_quality = 0x7f07005f;
		public static final int dash_controll_text_playback_speed = 0x7f070060;
		public static final int dash_controll_text_playback_speed_desc = 0x7f070061;
		public static final int dash_controll_text_video_quality = 0x7f070062;
		public static final int dash_controll_text_video_quality_desc = 0x7f070063;
		public static final int dash_controlls_controller_desc = 0x7f070064;
		public static final int dash_controlls_controller_text = 0x7f070065;
		public static final int dialog_drm_error_msg = 0x7f070066;
		public static final int dialog_drm_error_msg_cant_init_drm = 0x7f070067;
		public static final int dialog_drm_error_msg_no_license_found = 0x7f070068;
		public static final int dialog_drm_error_title = 0x7f070069;
		public static final int dialog_drm_success_msg_play_yr_content = 0x7f07006a;
		public static final int dialog_fragm_feature_unavailable_while_downloading = 0x7f07006b;
		public static final int dialog_fragment_select_subtitles = 0x7f07006c;
		public static final int dialog_logout_error = 0x7f07006d;
		public static final int dialog_msg_select_version = 0x7f07006e;
		public static final int download_completed = 0x7f07006f;
		public static final int err_msg_adult_content = 0x7f070070;
		public static final int err_msg_int_capability_not_zero = 0x7f070071;
		public static final int err_msg_not_allowed_by_rating = 0x7f070072;
		public static final int err_msg_not_allowed_generic = 0x7f070073;
		public static final int err_msg_not_rated = 0x7f070074;
		public static final int err_msg_parental_control = 0x7f070075;
		public static final int error_downloadManager_disabled = 0x7f070077;
		public static final int error_msg_failed_acquire_license_for_content = 0x7f070078;
		public static final int format = 0x7f070079;
		public static final int hello_world = 0x7f07007a;
		public static final int language = 0x7f07007b;
		public static final int library_notificationtext_loading = 0x7f07007c;
		public static final int library_notificationtext_no_items = 0x7f07007d;
		public static final int login_import_files = 0x7f07007e;
		public static final int login_joining_domain = 0x7f07007f;
		public static final int login_login = 0x7f070080;
		public static final int login_password = 0x7f070081;
		public static final int login_sigin = 0x7f070082;
		public static final int login_siginin = 0x7f070083;
		public static final int login_siginout = 0x7f070084;
		public static final int login_toast_msg_bind_in_fail = 0x7f070085;
		public static final int login_toast_msg_logged_in = 0x7f070086;
		public static final int login_toast_msg_logged_in_fail = 0x7f070087;
		public static final int menu_refresh = 0x7f070088;
		public static final int menu_settings = 0x7f070089;
		public static final int movie_detail_list = 0x7f07008a;
		public static final int msg_chapter_not_yet_downloaded = 0x7f07008b;
		public static final int neustar_store_pw = 0x7f07008c;
		public static final int notification_movie_downloading = 0x7f07008e;
		public static final int player_activity_settings_text = 0x7f07008f;
		public static final int player_settings_title = 0x7f070090;
		public static final int pref_about = 0x7f070092;
		public static final int pref_app_version = 0x7f070093;
		public static final int pref_uvplayer_by_branovex = 0x7f070094;
		public static final int preferences_logo_desc = 0x7f070095;
		public static final int rightsTokenDetail_download_btn = 0x7f070096;
		public static final int rightsTokenDetail_downloading = 0x7f070097;
		public static final int rightsTokenDetail_downloading_completion = 0x7f070098;
		public static final int rightsTokenDetail_downloading_size = 0x7f070099;
		public static final int rightsTokenDetail_downloading_version = 0x7f07009a;
		public static final int rightsTokenDetail_genre = 0x7f07009b;
		public static final int rightsTokenDetail_keywords = 0x7f07009c;
		public static final int rightsTokenDetail_length = 0x7f07009d;
		public static final int rightsTokenDetail_none = 0x7f07009e;
		public static final int rightsTokenDetail_play_btn = 0x7f07009f;
		public static final int rightsTokenDetail_stream_btn = 0x7f0700a0;
		public static final int rightsTokenDetail_title_large = 0x7f0700a1;
		public static final int rightsTokenDetail_title_normal = 0x7f0700a2;
		public static final int rightsTokenDetail_title_xlarge = 0x7f0700a3;
		public static final int rightsTokenDetail_year = 0x7f0700a4;
		public static final int scaling_mode = 0x7f0700a5;
		public static final int scaling_mode_selection_dialog_title_sdk = 0x7f0700a6;
		public static final int subtitle_languages = 0x7f0700a7;
		public static final int subtitle_track_selection_dialog_title_sdk = 0x7f0700a8;
		public static final int subtitles_disable = 0x7f0700a9;
		public static final int subtitles_no_subs_available = 0x7f0700aa;
		public static final int tab_name_rightsLocker = 0x7f0700ab;
		public static final int tab_name_sdMovies = 0x7f0700ac;
		public static final int text_divider_slash = 0x7f0700ae;
		public static final int text_time_empty = 0x7f0700af;
		public static final int timebomb_application_expired = 0x7f0700b0;
		public static final int title_activity_local_files = 0x7f0700b1;
		public static final int title_activity_play_settings = 0x7f0700b2;
		public static final int title_activity_player_settings = 0x7f0700b3;
		public static final int video_quality_selection_dialog_title_sdk = 0x7f0700b4;
		public static final int video_track = 0x7f0700b5;
	}
	public static final class menu {
		public static final int player_settings_menu_sdk = 0x7f0e0000;
	}
	public static final class layout {
		public static final int activity_error_report = 0x7f040019;
		public static final int activity_settings = 0x7f04001c;
		public static final int chapter_item_horizontal_sdk = 0x7f04001e;
		public static final int chapter_list_item_sdk = 0x7f04001f;
		public static final int chapter_list_sdk = 0x7f040020;
		public static final int dash_conrols_switch_speed_item = 0x7f040021;
		public static final int dash_controls_bar_item_sdk = 0x7f040022;
		public static final int dash_controls_sdk = 0x7f040023;
		public static final int dash_controls_switch_quality_item_sdk = 0x7f040024;
		public static final int dash_controls_text_item_sdk = 0x7f040025;
		public static final int player_activity_sdk = 0x7f04003f;
		public static final int pref_image = 0x7f040040;
	}
	public static final class id {
		public static final int audioQualityPicker = 0x7f0d009d;
		public static final int btn_chapters = 0x7f0d00f9;
		public static final int btn_languages = 0x7f0d00f8;
		public static final int btn_scaling_mode = 0x7f0d00fa;
		public static final int btn_subtitles = 0x7f0d00f7;
		public static final int bugReportButton = 0x7f0d006b;
		public static final int chapterContainer = 0x7f0d0089;
		public static final int chapterContainerGrayArea = 0x7f0d008c;
		public static final int chapterImg = 0x7f0d008a;
		public static final int chapterList = 0x7f0d00db;
		public static final int chapterName = 0x7f0d008b;
		public static final int chaptersNavigationListView = 0x7f0d008e;
		public static final int contentView = 0x7f0d009a;
		public static final int controls = 0x7f0d0090;
		public static final int currentText = 0x7f0d0094;
		public static final int current_speed = 0x7f0d0092;
		public static final int decrease_speed = 0x7f0d0091;
		public static final int description = 0x7f0d008f;
		public static final int drawer = 0x7f0d0099;
		public static final int editText = 0x7f0d0098;
		public static final int errorTextView = 0x7f0d006c;
		public static final int horizontalChapterScrollView = 0x7f0d008d;
		public static final int increase_speed = 0x7f0d0093;
		public static final int loading_progress = 0x7f0d00d5;
		public static final int logo = 0x7f0d00e0;
		public static final int loop_toggle = 0x7f0d00df;
		public static final int maxText = 0x7f0d0096;
		public static final int play_pause_toggle = 0x7f0d00d6;
		public static final int player_View = 0x7f0d00d4;
		public static final int player_container_bottom = 0x7f0d00da;
		public static final int player_container_top = 0x7f0d00d7;
		public static final int player_container_top_extras = 0x7f0d00d8;
		public static final int progressBar = 0x7f0d0097;
		public static final int seek_bar = 0x7f0d00dd;
		public static final int settings = 0x7f0d00d9;
		public static final int surfaceView = 0x7f0d0038;
		public static final int switcher = 0x7f0d009b;
		public static final int text = 0x7f0d009e;
		public static final int textDivider = 0x7f0d0095;
		public static final int textureView = 0x7f0d0039;
		public static final int time_current = 0x7f0d00dc;
		public static final int time_total = 0x7f0d00de;
		public static final int title = 0x7f0d0045;
		public static final int videoQualityPicker = 0x7f0d009c;
		public static final int widget_frame = 0x7f0d00e1;
	}
	public static final class drawable {
		public static final int branovex = 0x7f020059;
		public static final int chapter_placeholder_sdk = 0x7f02005a;
		public static final int custom_progressbar_sdk = 0x7f020060;
		public static final int ic_action_overflow_sdk = 0x7f020067;
		public static final int ic_drawer_sdk = 0x7f02006a;
		public static final int ic_loop_sdk = 0x7f02006b;
		public static final int ic_loop_toggle = 0x7f02006c;
		public static final int ic_pause_big_big_white_sdk = 0x7f02006e;
		public static final int ic_pause_sdk = 0x7f02006f;
		public static final int ic_play_big_big_white_sdk = 0x7f020072;
		public static final int ic_play_pause_toggle = 0x7f020073;
		public static final int ic_play_pause_toggle_bg = 0x7f020074;
		public static final int ic_play_sdk = 0x7f020075;
		public static final int round_rectangular_black_sdk = 0x7f020083;
		public static final int round_rectangular_transparent_pink_sdk = 0x7f020084;
		public static final int round_rectangular_transparent_purple_sdk = 0x7f020085;
		public static final int round_rectangular_transparent_white_sdk = 0x7f020086;
		public static final int stripes_gray_transp_sdk = 0x7f020088;
		public static final int stripes_sdk = 0x7f020089;
		public static final int thumb_full_circle_sdk = 0x7f02008a;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f090019;
		public static final int activity_vertical_margin = 0x7f09004c;
	}
	public static final class color {
		public static final int app_background = 0x7f0c0006;
		public static final int background_gray = 0x7f0c0009;
		public static final int background_light = 0x7f0c000a;
		public static final int black = 0x7f0c000d;
		public static final int btn_background = 0x7f0c0014;
		public static final int btn_text = 0x7f0c0015;
		public static final int clickable = 0x7f0c0019;
		public static final int cover_art_gray = 0x7f0c0020;
		public static final int gray = 0x7f0c0031;
		public static final int gray_dark = 0x7f0c0032;
		public static final int gray_deep = 0x7f0c0033;
		public static final int gray_light = 0x7f0c0034;
		public static final int gray_transparent = 0x7f0c0035;
		public static final int green = 0x7f0c0036;
		public static final int h1_background = 0x7f0c0037;
		public static final int h1_text = 0x7f0c0038;
		public static final int h2_text = 0x7f0c0039;
		public static final int h3_text = 0x7f0c003a;
		public static final int hr = 0x7f0c003f;
		public static final int hx_gray_blue = 0x7f0c0040;
		public static final int hx_gray_deep = 0x7f0c0041;
		public static final int hx_gray_light = 0x7f0c0042;
		public static final int hx_orange = 0x7f0c0043;
		public static final int inactive = 0x7f0c0044;
		public static final int p_text = 0x7f0c0053;
		public static final int player_activity_background = 0x7f0c0054;
		public static final int purple_deep = 0x7f0c005f;
		public static final int purple_gray = 0x7f0c0060;
		public static final int purple_lite = 0x7f0c0061;
		public static final int red = 0x7f0c0062;
		public static final int red_lite = 0x7f0c0063;
		public static final int sub_text = 0x7f0c006b;
		public static final int title_background = 0x7f0c0070;
		public static final int title_bottom_orange = 0x7f0c0071;
		public static final int title_bottom_violet = 0x7f0c0072;
		public static final int title_bottom_yellow = 0x7f0c0073;
		public static final int title_separator = 0x7f0c0074;
		public static final int title_text = 0x7f0c0075;
		public static final int transparent = 0x7f0c0076;
		public static final int uv_purple = 0x7f0c007d;
		public static final int uv_purple_dark = 0x7f0c007e;
		public static final int uv_purple_dark_transparent = 0x7f0c007f;
		public static final int uv_purple_light = 0x7f0c0080;
		public static final int uv_purple_light_transparent = 0x7f0c0081;
		public static final int uv_purple_transparent = 0x7f0c0082;
		public static final int versions_background = 0x7f0c0083;
		public static final int violet = 0x7f0c0084;
		public static final int violet_lite = 0x7f0c0085;
		public static final int vpi__background_holo_dark = 0x7f0c0086;
		public static final int vpi__background_holo_light = 0x7f0c0087;
		public static final int vpi__bright_foreground_disabled_holo_dark = 0x7f0c0088;
		public static final int vpi__bright_foreground_disabled_holo_light = 0x7f0c0089;
		public static final int vpi__bright_foreground_holo_dark = 0x7f0c008a;
		public static final int vpi__bright_foreground_holo_light = 0x7f0c008b;
		public static final int vpi__bright_foreground_inverse_holo_dark = 0x7f0c008c;
		public static final int vpi__bright_foreground_inverse_holo_light = 0x7f0c008d;
		public static final int warning_background = 0x7f0c008e;
		public static final int white = 0x7f0c008f;
		public static final int yellow = 0x7f0c0091;
	}
	public static final class attr {
		public static final int surface = 0x7f0100d0;
	}
	public static final class anim {
		public static final int fadein_sdk = 0x7f050010;
		public static final int fadeout_sdk = 0x7f050011;
	}
}
