package com.fenvira.app;

public final class R {
    private R() {}

    public static final class color {
        public static int fenvira_charcoal = 2131100755;

        private color() {}
    }

    public static final class drawable {
        public static int fenvira_icon = 2131231475;
        public static int fenvira_launcher = 2131231476;
        public static int fenvira_launcher_foreground = 2131231477;
        public static int fenvira_logo = 2131231478;
        public static int fenvira_notification_brand = 2131231479;
        public static int fenvira_splash_icon = 2131231480;
        public static int fenvira_startup = 2131231481;

        private drawable() {}
    }

    public static final class id {
        public static int notice_body = 2131296818;
        public static int notice_image = 2131296819;
        public static int notice_metrics = 2131296820;
        public static int notice_progress = 2131296821;
        public static int notice_route = 2131296822;
        public static int notice_timer = 2131296823;
        public static int notice_title = 2131296824;

        private id() {}
    }

    public static final class layout {
        public static int notification_card = 2131492994;
        public static int notification_compact = 2131492995;
        public static int notification_promotion = 2131492998;

        private layout() {}
    }

    public static final class mipmap {
        public static int fenvira_launcher = 2131623936;

        private mipmap() {}
    }

    public static final class raw {
        public static int new_order_alert = 2131755083;
        public static int normal_alert = 2131755084;
        public static int rider_alert = 2131755085;
        public static int rider_arrived_alert = 2131755086;
        public static int vendor_alert = 2131755089;

        private raw() {}
    }

    public static final class string {
        public static int default_web_client_id = 2131821010;
        public static int gcm_defaultSenderId = 2131821037;
        public static int google_api_key = 2131821041;
        public static int google_app_id = 2131821042;
        public static int google_crash_reporting_api_key = 2131821043;
        public static int google_storage_bucket = 2131821044;
        public static int project_id = 2131821203;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886092;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {}
    }
}
