package com.my.evolution2.resources;

public final class R
{
    public static final class string
    {
        public static final int kilobytes_per_second = 0x7f07007f;
        public static final int notification_download_complete = 0x7f070080;
        public static final int notification_download_failed = 0x7f070081;
        public static final int state_completed = 0x7f070082;
        public static final int state_connecting = 0x7f070083;
        public static final int state_downloading = 0x7f070084;
        public static final int state_failed = 0x7f070085;
        public static final int state_failed_cancelled = 0x7f070086;
        public static final int state_failed_fetching_url = 0x7f070087;
        public static final int state_failed_sdcard_full = 0x7f070088;
        public static final int state_failed_unlicensed = 0x7f070089;
        public static final int state_fetching_url = 0x7f07008a;
        public static final int state_idle = 0x7f07008b;
        public static final int state_paused_by_request = 0x7f07008c;
        public static final int state_paused_network_setup_failure = 0x7f07008d;
        public static final int state_paused_network_unavailable = 0x7f07008e;
        public static final int state_paused_roaming = 0x7f07008f;
        public static final int state_paused_sdcard_unavailable = 0x7f070090;
        public static final int state_paused_wifi_disabled = 0x7f070091;
        public static final int state_paused_wifi_unavailable = 0x7f070092;
        public static final int state_unknown = 0x7f070093;
        public static final int text_button_cancel = 0x7f070094;
        public static final int text_button_cancel_verify = 0x7f070095;
        public static final int text_button_pause = 0x7f070096;
        public static final int text_button_resume = 0x7f070097;
        public static final int text_button_resume_cellular = 0x7f070098;
        public static final int text_button_wifi_settings = 0x7f070099;
        public static final int text_paused_cellular = 0x7f07009a;
        public static final int text_paused_cellular_2 = 0x7f07009b;
        public static final int text_validation_complete = 0x7f07009c;
        public static final int text_validation_failed = 0x7f07009d;
        public static final int text_verifying_download = 0x7f07009e;
        public static final int time_remaining = 0x7f07009f;
        public static final int time_remaining_notification = 0x7f0700a0;
        public static final int vk_enter_captcha_text = 0x7f0700a1;
        public static final int vk_retry = 0x7f0700a2;
        public static final int app_name = 0x7f07010b;
        public static final int facebook_app_id = 0x7f07010f;
        public static final int fb_login_protocol_scheme = 0x7f070110;
        public static final int google_play_services_appid = 0x7f070116;
    }

    public static final class drawable
    {
        public static final int back = 0x7f020055;
        public static final int button_blue = 0x7f020057;
        public static final int close = 0x7f02008e;
        public static final int downloader_back = 0x7f0200c2;
        public static final int iconnotify = 0x7f02015f;
        public static final int iconnotify_crystallit = 0x7f020160;
        public static final int iconnotify_drone = 0x7f020161;
        public static final int iconnotify_globeupdate = 0x7f020162;
        public static final int iconnotify_magmatit = 0x7f020163;
        public static final int iconnotify_news = 0x7f020164;
        public static final int iconnotify_production = 0x7f020165;
        public static final int iconnotify_reactor = 0x7f020166;
        public static final int iconnotify_small = 0x7f020167;
        public static final int iconnotify_steel = 0x7f020168;
        public static final int iconnotify_tech = 0x7f020169;
        public static final int push_bg = 0x7f020193;
    }

    public static final class bool
    {
        public static final int ASSET_BUNDELS = 0x7f0a0002;
        public static final int DELAY_BANK_LOADING = 0x7f0a0003;
        public static final int ENABLE_QUALITY_SETTINGS_CHANGE = 0x7f0a0004;
        public static final int EVO2_CONFIG_DEV = 0x7f0a0005;
        public static final int EVO2_CONFIG_EXPERIMENTAL = 0x7f0a0006;
        public static final int EVO2_CONFIG_TEST = 0x7f0a0007;
        public static final int EVO2_DEV = 0x7f0a0008;
        public static final int EVO2_FAKE_BANK = 0x7f0a0009;
        public static final int EVO2_RELEASE = 0x7f0a000a;
        public static final int EVO2_TEST = 0x7f0a000b;
        public static final int USE_APK_EXPANSION_FILES = 0x7f0a000c;
    }
}
