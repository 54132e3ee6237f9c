package com.ralvizo.marshal;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background;
        public static int notification_color;

        private color() {
        }

        static {
            color.notification_color = 2131035052;
            color.ic_launcher_background = 2131034225;
        }
    }

    public static final class drawable {
        public static int bg_notif_accept;
        public static int bg_notif_decline;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_notif_clock;
        public static int ic_notif_flash;
        public static int ic_notif_location;
        public static int splash;

        private drawable() {
        }

        static {
            R.drawable.ic_launcher_background = 2131165356;
            R.drawable.ic_launcher_foreground = 2131165357;
            R.drawable.splash = 2131165447;
            R.drawable.ic_notif_flash = 2131165367;
            R.drawable.ic_notif_clock = 2131165366;
            R.drawable.ic_notif_location = 2131165368;
            R.drawable.bg_notif_accept = 2131165306;
            R.drawable.bg_notif_decline = 2131165307;
        }
    }

    public static final class id {
        public static int btn_notif_accept;
        public static int btn_notif_decline;
        public static int notif_flash_header;
        public static int notif_price;
        public static int notif_title;
        public static int notif_type;

        private id() {
        }

        static {
            R.id.btn_notif_accept = 2131230834;
            R.id.btn_notif_decline = 2131230835;
            R.id.notif_flash_header = 2131231067;
            R.id.notif_price = 2131231068;
            R.id.notif_title = 2131231069;
            R.id.notif_type = 2131231070;
        }
    }

    public static final class layout {
        public static int activity_main;
        public static int notification_incoming_request;
        public static int notification_incoming_request_collapsed;

        private layout() {
        }

        static {
            R.layout.activity_main = 2131427358;
            R.layout.notification_incoming_request = 2131427438;
            R.layout.notification_incoming_request_collapsed = 2131427439;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        private mipmap() {
        }

        static {
            mipmap.ic_launcher = 2131558401;
            mipmap.ic_launcher_round = 2131558404;
            mipmap.ic_launcher_background = 2131558402;
            mipmap.ic_launcher_foreground = 2131558403;
        }
    }

    public static final class string {
        public static int app_name;
        public static int custom_url_scheme;
        public static int default_web_client_id;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int package_name;
        public static int project_id;
        public static int title_activity_main;

        private string() {
        }

        static {
            R.string.app_name = 2131755038;
            R.string.title_activity_main = 2131755217;
            R.string.package_name = 2131755203;
            R.string.custom_url_scheme = 2131755075;
            R.string.default_web_client_id = 2131755076;
            R.string.gcm_defaultSenderId = 2131755086;
            R.string.google_api_key = 2131755087;
            R.string.google_app_id = 2131755088;
            R.string.google_crash_reporting_api_key = 2131755089;
            R.string.google_storage_bucket = 2131755090;
            R.string.project_id = 2131755209;
        }
    }

    public static final class style {
        public static int AppTheme;
        public static int AppTheme_NoActionBar;
        public static int AppTheme_NoActionBarLaunch;

        private style() {
        }

        static {
            R.style.AppTheme_NoActionBarLaunch = 2131820557;
            R.style.AppTheme_NoActionBar = 2131820556;
            R.style.AppTheme = 2131820555;
        }
    }

    public static final class xml {
        public static int config;
        public static int file_paths;

        private xml() {
        }

        static {
            R.xml.config = 2131951616;
            R.xml.file_paths = 2131951617;
        }
    }
}
