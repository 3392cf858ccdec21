package com.branovex.sdk.okhttp;

public final class R {
    public static final class anim {
        public static final int fadein_sdk = 2131034128;
        public static final int fadeout_sdk = 2131034129;
    }
    public static final class attr {
        public static final int surface = 2130772176;
    }
    public static final class color {
        public static final int app_background = 2131492870;
        public static final int background_gray = 2131492873;
        public static final int background_light = 2131492874;
        public static final int black = 2131492877;
        public static final int btn_background = 2131492884;
        public static final int btn_text = 2131492885;
        public static final int clickable = 2131492889;
        public static final int cover_art_gray = 2131492896;
        public static final int gray = 2131492913;
        public static final int gray_dark = 2131492914;
        public static final int gray_deep = 2131492915;
        public static final int gray_light = 2131492916;
        public static final int gray_transparent = 2131492917;
        public static final int green = 2131492918;
        public static final int h1_background = 2131492919;
        public static final int h1_text = 2131492920;
        public static final int h2_text = 2131492921;
        public static final int h3_text = 2131492922;
        public static final int hr = 2131492927;
        public static final int hx_gray_blue = 2131492928;
        public static final int hx_gray_deep = 2131492929;
        public static final int hx_gray_light = 2131492930;
        public static final int hx_orange = 2131492931;
        public static final int inactive = 2131492932;
        public static final int p_text = 2131492947;
        public static final int player_activity_background = 2131492948;
        public static final int purple_deep = 2131492959;
        public static final int purple_gray = 2131492960;
        public static final int purple_lite = 2131492961;
        public static final int red = 2131492962;
        public static final int red_lite = 2131492963;
        public static final int sub_text = 2131492971;
        public static final int title_background = 2131492976;
        public static final int title_bottom_orange = 2131492977;
        public static final int title_bottom_violet = 2131492978;
        public static final int title_bottom_yellow = 2131492979;
        public static final int title_separator = 2131492980;
        public static final int title_text = 2131492981;
        public static final int transparent = 2131492982;
        public static final int uv_purple = 2131492989;
        public static final int uv_purple_dark = 2131492990;
        public static final int uv_purple_dark_transparent = 2131492991;
        public static final int uv_purple_light = 2131492992;
        public static final int uv_purple_light_transparent = 2131492993;
        public static final int uv_purple_transparent = 2131492994;
        public static final int versions_background = 2131492995;
        public static final int violet = 2131492996;
        public static final int violet_lite = 2131492997;
        public static final int vpi__background_holo_dark = 2131492998;
        public static final int vpi__background_holo_light = 2131492999;
        public static final int vpi__bright_foreground_disabled_holo_dark = 2131493000;
        public static final int vpi__bright_foreground_disabled_holo_light = 2131493001;
        public static final int vpi__bright_foreground_holo_dark = 2131493002;
        public static final int vpi__bright_foreground_holo_light = 2131493003;
        public static final int vpi__bright_foreground_inverse_holo_dark = 2131493004;
        public static final int vpi__bright_foreground_inverse_holo_light = 2131493005;
        public static final int warning_background = 2131493006;
        public static final int white = 2131493007;
        public static final int yellow = 2131493009;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296281;
        public static final int activity_vertical_margin = 2131296332;
    }
    public static final class drawable {
        public static final int branovex = 2130837593;
        public static final int chapter_placeholder_sdk = 2130837594;
        public static final int custom_progressbar_sdk = 2130837600;
        public static final int ic_action_overflow_sdk = 2130837607;
        public static final int ic_drawer_sdk = 2130837610;
        public static final int ic_loop_sdk = 2130837611;
        public static final int ic_loop_toggle = 2130837612;
        public static final int ic_pause_big_big_white_sdk = 2130837614;
        public static final int ic_pause_sdk = 2130837615;
        public static final int ic_play_big_big_white_sdk = 2130837618;
        public static final int ic_play_pause_toggle = 2130837619;
        public static final int ic_play_pause_toggle_bg = 2130837620;
        public static final int ic_play_sdk = 2130837621;
        public static final int round_rectangular_black_sdk = 2130837635;
        public static final int round_rectangular_transparent_pink_sdk = 2130837636;
        public static final int round_rectangular_transparent_purple_sdk = 2130837637;
        public static final int round_rectangular_transparent_white_sdk = 2130837638;
        public static final int stripes_gray_transp_sdk = 2130837640;
        public static final int stripes_sdk = 2130837641;
        public static final int thumb_full_circle_sdk = 2130837642;
    }
    public static final class id {
        public static final int audioQualityPicker = 2131558557;
        public static final int btn_chapters = 2131558649;
        public static final int btn_languages = 2131558648;
        public static final int btn_scaling_mode = 2131558650;
        public static final int btn_subtitles = 2131558647;
        public static final int bugReportButton = 2131558507;
        public static final int chapterContainer = 2131558537;
        public static final int chapterContainerGrayArea = 2131558540;
        public static final int chapterImg = 2131558538;
        public static final int chapterList = 2131558619;
        public static final int chapterName = 2131558539;
        public static final int chaptersNavigationListView = 2131558542;
        public static final int contentView = 2131558554;
        public static final int controls = 2131558544;
        public static final int currentText = 2131558548;
        public static final int current_speed = 2131558546;
        public static final int decrease_speed = 2131558545;
        public static final int description = 2131558543;
        public static final int drawer = 2131558553;
        public static final int editText = 2131558552;
        public static final int errorTextView = 2131558508;
        public static final int horizontalChapterScrollView = 2131558541;
        public static final int increase_speed = 2131558547;
        public static final int loading_progress = 2131558613;
        public static final int logo = 2131558624;
        public static final int loop_toggle = 2131558623;
        public static final int maxText = 2131558550;
        public static final int play_pause_toggle = 2131558614;
        public static final int player_View = 2131558612;
        public static final int player_container_bottom = 2131558618;
        public static final int player_container_top = 2131558615;
        public static final int player_container_top_extras = 2131558616;
        public static final int progressBar = 2131558551;
        public static final int seek_bar = 2131558621;
        public static final int settings = 2131558617;
        public static final int surfaceView = 2131558456;
        public static final int switcher = 2131558555;
        public static final int text = 2131558558;
        public static final int textDivider = 2131558549;
        public static final int textureView = 2131558457;
        public static final int time_current = 2131558620;
        public static final int time_total = 2131558622;
        public static final int title = 2131558469;
        public static final int videoQualityPicker = 2131558556;
        public static final int widget_frame = 2131558625;
    }
    public static final class layout {
        public static final int activity_error_report = 2130968601;
        public static final int activity_settings = 2130968604;
        public static final int chapter_item_horizontal_sdk = 2130968606;
        public static final int chapter_list_item_sdk = 2130968607;
        public static final int chapter_list_sdk = 2130968608;
        public static final int dash_conrols_switch_speed_item = 2130968609;
        public static final int dash_controls_bar_item_sdk = 2130968610;
        public static final int dash_controls_sdk = 2130968611;
        public static final int dash_controls_switch_quality_item_sdk = 2130968612;
        public static final int dash_controls_text_item_sdk = 2130968613;
        public static final int player_activity_sdk = 2130968639;
        public static final int pref_image = 2130968640;
    }
    public static final class menu {
        public static final int player_settings_menu_sdk = 2131623936;
    }
    public static final class string {
        public static final int action_playFromStart = 2131165242;
        public static final int action_resumePlayback = 2131165243;
        public static final int action_settings = 2131165244;
        public static final int app_name = 2131165245;
        public static final int audio_languages = 2131165247;
        public static final int audio_track_selection_dialog_title_sdk = 2131165248;
        public static final int audio_tracks = 2131165249;
        public static final int chapter_image_desc = 2131165251;
        public static final int chapter_title_desc = 2131165252;
        public static final int common_chapters = 2131165255;
        public static final int common_error = 2131165256;
        public static final int common_file_not_found = 2131165257;
        public static final int common_loading = 2131165258;
        public static final int common_no = 2131165259;
        public static final int common_ok = 2131165260;
        public static final int common_select = 2131165261;
        public static final int common_subtitles = 2131165262;
        public static final int common_success = 2131165263;
        public static final int common_yes = 2131165264;
        public static final int contentDescription_cancel = 2131165265;
        public static final int contentDescription_download = 2131165266;
        public static final int contentDescription_downloading = 2131165267;
        public static final int contentDescription_genre = 2131165268;
        public static final int contentDescription_icon = 2131165269;
        public static final int contentDescription_keywords = 2131165270;
        public static final int contentDescription_length = 2131165271;
        public static final int contentDescription_logo = 2131165272;
        public static final int contentDescription_pause = 2131165273;
        public static final int contentDescription_play = 2131165274;
        public static final int contentDescription_separator = 2131165275;
        public static final int contentDescription_settings = 2131165276;
        public static final int contentDescription_stream = 2131165277;
        public static final int contentDescription_year = 2131165278;
        public static final int dash_controll_text_audio_quality = 2131165279;
        public static final int dash_controll_text_playback_speed = 2131165280;
        public static final int dash_controll_text_playback_speed_desc = 2131165281;
        public static final int dash_controll_text_video_quality = 2131165282;
        public static final int dash_controll_text_video_quality_desc = 2131165283;
        public static final int dash_controlls_controller_desc = 2131165284;
        public static final int dash_controlls_controller_text = 2131165285;
        public static final int dialog_drm_error_msg = 2131165286;
        public static final int dialog_drm_error_msg_cant_init_drm = 2131165287;
        public static final int dialog_drm_error_msg_no_license_found = 2131165288;
        public static final int dialog_drm_error_title = 2131165289;
        public static final int dialog_drm_success_msg_play_yr_content = 2131165290;
        public static final int dialog_fragm_feature_unavailable_while_downloading = 2131165291;
        public static final int dialog_fragment_select_subtitles = 2131165292;
        public static final int dialog_logout_error = 2131165293;
        public static final int dialog_msg_select_version = 2131165294;
        public static final int download_completed = 2131165295;
        public static final int err_msg_adult_content = 2131165296;
        public static final int err_msg_int_capability_not_zero = 2131165297;
        public static final int err_msg_not_allowed_by_rating = 2131165298;
        public static final int err_msg_not_allowed_generic = 2131165299;
        public static final int err_msg_not_rated = 2131165300;
        public static final int err_msg_parental_control = 2131165301;
        public static final int error_downloadManager_disabled = 2131165303;
        public static final int error_msg_failed_acquire_license_for_content = 2131165304;
        public static final int format = 2131165305;
        public static final int hello_world = 2131165306;
        public static final int language = 2131165307;
        public static final int library_notificationtext_loading = 2131165308;
        public static final int library_notificationtext_no_items = 2131165309;
        public static final int login_import_files = 2131165310;
        public static final int login_joining_domain = 2131165311;
        public static final int login_login = 2131165312;
        public static final int login_password = 2131165313;
        public static final int login_sigin = 2131165314;
        public static final int login_siginin = 2131165315;
        public static final int login_siginout = 2131165316;
        public static final int login_toast_msg_bind_in_fail = 2131165317;
        public static final int login_toast_msg_logged_in = 2131165318;
        public static final int login_toast_msg_logged_in_fail = 2131165319;
        public static final int menu_refresh = 2131165320;
        public static final int menu_settings = 2131165321;
        public static final int movie_detail_list = 2131165322;
        public static final int msg_chapter_not_yet_downloaded = 2131165323;
        public static final int neustar_store_pw = 2131165324;
        public static final int notification_movie_downloading = 2131165326;
        public static final int player_activity_settings_text = 2131165327;
        public static final int player_settings_title = 2131165328;
        public static final int pref_about = 2131165330;
        public static final int pref_app_version = 2131165331;
        public static final int pref_uvplayer_by_branovex = 2131165332;
        public static final int preferences_logo_desc = 2131165333;
        public static final int rightsTokenDetail_download_btn = 2131165334;
        public static final int rightsTokenDetail_downloading = 2131165335;
        public static final int rightsTokenDetail_downloading_completion = 2131165336;
        public static final int rightsTokenDetail_downloading_size = 2131165337;
        public static final int rightsTokenDetail_downloading_version = 2131165338;
        public static final int rightsTokenDetail_genre = 2131165339;
        public static final int rightsTokenDetail_keywords = 2131165340;
        public static final int rightsTokenDetail_length = 2131165341;
        public static final int rightsTokenDetail_none = 2131165342;
        public static final int rightsTokenDetail_play_btn = 2131165343;
        public static final int rightsTokenDetail_stream_btn = 2131165344;
        public static final int rightsTokenDetail_title_large = 2131165345;
        public static final int rightsTokenDetail_title_normal = 2131165346;
        public static final int rightsTokenDetail_title_xlarge = 2131165347;
        public static final int rightsTokenDetail_year = 2131165348;
        public static final int scaling_mode = 2131165349;
        public static final int scaling_mode_selection_dialog_title_sdk = 2131165350;
        public static final int subtitle_languages = 2131165351;
        public static final int subtitle_track_selection_dialog_title_sdk = 2131165352;
        public static final int subtitles_disable = 2131165353;
        public static final int subtitles_no_subs_available = 2131165354;
        public static final int tab_name_rightsLocker = 2131165355;
        public static final int tab_name_sdMovies = 2131165356;
        public static final int text_divider_slash = 2131165358;
        public static final int text_time_empty = 2131165359;
        public static final int timebomb_application_expired = 2131165360;
        public static final int title_activity_local_files = 2131165361;
        public static final int title_activity_play_settings = 2131165362;
        public static final int title_activity_player_settings = 2131165363;
        public static final int video_quality_selection_dialog_title_sdk = 2131165364;
        public static final int video_track = 2131165365;
    }
    public static final class style {
        public static final int Widget_Button_Toggle = 2131362127;
        public static final int playPauseButton = 2131362137;
    }
    public static final class styleable {
        public static final int[] PlayerView = {
            2130772176
        };
        public static final int PlayerView_surface = 0;
    }
    public static final class xml {
        public static final int preferences_sdk = 2131099648;
    }
}
