package jp.co.cyvatro.sbitoshinapp;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int slide_in = 2130771993;

        public static int slide_out = 2130771994;
    }

    public static final class array {
        private array() {}

        public static int html_urls = 2130903040;

        public static int mainSite = 2130903041;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 2131099691;

        public static int colorPrimary = 2131099692;

        public static int colorPrimaryDark = 2131099693;

        public static int commonButtonForeground = 2131099694;

        public static int spinnerForeground = 2131099745;

        public static int webFooterBackground = 2131099754;

        public static int webTitleBackground = 2131099755;
    }

    public static final class dimen {
        private dimen() {}

        public static int select_Label_width = 2131165296;

        public static int select_button_height = 2131165297;

        public static int select_button_max_width = 2131165298;

        public static int select_button_radius = 2131165299;

        public static int select_inner_horizontal_space = 2131165300;

        public static int select_outer_horizontal_space = 2131165301;

        public static int select_outer_vertical_space = 2131165302;

        public static int select_spinner_icon_space = 2131165303;

        public static int select_title_height = 2131165304;

        public static int splash_copyright_bottom_margin = 2131165305;

        public static int splash_copyright_text_size = 2131165306;

        public static int web_close_button_text_size = 2131165319;

        public static int web_close_button_width = 2131165320;

        public static int web_footer_height = 2131165321;

        public static int web_footer_padding = 2131165322;

        public static int web_header_height = 2131165323;

        public static int web_prev_next_button_text_size = 2131165324;

        public static int web_reload_button_margin_right = 2131165325;

        public static int web_title_text_size = 2131165326;

        public static int web_top_margin = 2131165327;
    }

    public static final class drawable {
        private drawable() {}

        public static int common_button_solid_foreground_ripple = 2131230807;

        public static int default_img = 2131230827;

        public static int download_guide = 2131230832;

        public static int header_background = 2131230835;

        public static int ic_app_launcher_background = 2131230836;

        public static int ic_arrow_down = 2131230837;

        public static int pdf_download_button = 2131230858;

        public static int popup_close = 2131230859;

        public static int shape_rounded_rectangle = 2131230860;

        public static int shape_spinner = 2131230861;

        public static int spinner_foreground_ripple = 2131230862;

        public static int web_view_activity_close_button = 2131230866;
    }

    public static final class id {
        private id() {}

        public static int activity_main = 2131296315;

        public static int btn_OK = 2131296327;

        public static int btn_close = 2131296328;

        public static int btn_download_pdf = 2131296329;

        public static int fragment_pdf = 2131296361;

        public static int gone = 2131296362;

        public static int iv_MainSite = 2131296374;

        public static int next = 2131296388;

        public static int open_pdf_button = 2131296396;

        public static int pdf_close_button = 2131296398;

        public static int pdf_image_view = 2131296399;

        public static int pdf_title_main = 2131296400;

        public static int pdf_title_sub = 2131296401;

        public static int pdf_view = 2131296402;

        public static int prev = 2131296403;

        public static int progress_bar = 2131296404;

        public static int rly_MainSite = 2131296412;

        public static int rly_Server = 2131296413;

        public static int spinner_Eversafe = 2131296435;

        public static int spinner_MainSite = 2131296436;

        public static int spinner_Server = 2131296437;

        public static int splash = 2131296438;

        public static int tv_EversafeLabel = 2131296472;

        public static int tv_MainSiteLabel = 2131296473;

        public static int tv_ServerLabel = 2131296474;

        public static int tv_Title = 2131296475;

        public static int web_close_button = 2131296485;

        public static int web_footer = 2131296486;

        public static int web_reload_button = 2131296487;

        public static int web_title = 2131296488;

        public static int web_view = 2131296489;
    }

    public static final class layout {
        private layout() {}

        public static int activity_laucher = 2131492892;

        public static int activity_main = 2131492893;

        public static int activity_select = 2131492894;

        public static int activity_webview = 2131492895;

        public static int dialog_pdf_download = 2131492897;

        public static int fragment_name = 2131492898;

        public static int fragment_pdf = 2131492899;

        public static int splash = 2131492920;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;

        public static int port_back = 2131558403;

        public static int splash_background = 2131558404;

        public static int splash_logo = 2131558405;

        public static int splash_robot = 2131558406;

        public static int statusbar_icon = 2131558407;

        public static int update = 2131558408;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;

        public static int bitsPush_token = 2131689501;

        public static int build_type = 2131689502;

        public static int button_close = 2131689503;

        public static int button_download_pdf = 2131689504;

        public static int button_no = 2131689505;

        public static int button_retry = 2131689506;

        public static int button_yes = 2131689507;

        public static int common_azzurri = 2131689515;

        public static int common_off = 2131689531;

        public static int common_on = 2131689532;

        public static int common_product = 2131689534;

        public static int copyright = 2131689537;

        public static int default_notification_channel_id = 2131689538;

        public static int default_notification_channel_name = 2131689539;

        public static int default_web_client_id = 2131689540;

        public static int environment_select = 2131689541;

        public static int es_adb = 2131689542;

        public static int es_app = 2131689543;

        public static int es_av_allow = 2131689544;

        public static int es_av_allow_desc = 2131689545;

        public static int es_av_detect = 2131689546;

        public static int es_av_detect_desc = 2131689547;

        public static int es_black_device = 2131689548;

        public static int es_c_rom = 2131689549;

        public static int es_debugger = 2131689550;

        public static int es_emulate = 2131689551;

        public static int es_forgery = 2131689552;

        public static int es_init_timeout = 2131689553;

        public static int es_loss = 2131689554;

        public static int es_module_error = 2131689555;

        public static int es_network_error = 2131689556;

        public static int es_non_registered = 2131689557;

        public static int es_not_exist_module_error = 2131689558;

        public static int es_os = 2131689559;

        public static int es_proxy = 2131689560;

        public static int es_remote_inst = 2131689561;

        public static int es_remote_run = 2131689562;

        public static int es_unknown = 2131689563;

        public static int es_usb = 2131689564;

        public static int es_wifi = 2131689565;

        public static int eversafe_id = 2131689566;

        public static int eversafe_select = 2131689567;

        public static int eversafe_url = 2131689568;

        public static int fido_qrcode_open_smartApp_reminder = 2131689570;

        public static int firebase_database_url = 2131689571;

        public static int gcm_defaultSenderId = 2131689572;

        public static int google_api_key = 2131689573;

        public static int google_app_id = 2131689574;

        public static int google_crash_reporting_api_key = 2131689575;

        public static int google_storage_bucket = 2131689576;

        public static int guidance = 2131689577;

        public static int karte_app_key = 2131689578;

        public static int link_to_pdf_download = 2131689579;

        public static int main_site_select = 2131689580;

        public static int maintenance_text_url = 2131689581;

        public static int message_app_finish = 2131689582;

        public static int message_connection_error = 2131689583;

        public static int message_maintenance = 2131689584;

        public static int ok = 2131689585;

        public static int project_id = 2131689586;

        public static int server_select = 2131689588;

        public static int smartAppDynamicLinkUriPrefix = 2131689589;

        public static int smartAppPackageName = 2131689590;

        public static int sync_callback_channel_id = 2131689592;

        public static int sync_callback_channel_name = 2131689593;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;

        public static int AppTheme_EnvironmentSelect = 2131755014;

        public static int SelectLabel = 2131755198;

        public static int SelectRelativeLayout = 2131755199;

        public static int SelectSpinner = 2131755200;

        public static int SelectSpinnerIcon = 2131755201;

        public static int Theme_Transparent = 2131755285;

        public static int TransparentTheme = 2131755295;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131886080;

        public static int network_security_config = 2131886081;
    }
}
