package ru.fenvelio.mobile;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int logo = 2130968597;
        public static int logo_mark = 2130968598;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int knock = 2131296257;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131361811;
        public static int google_api_key = 2131361812;
        public static int google_app_id = 2131361813;
        public static int project_id = 2131361814;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131558400;

        private xml() {
        }
    }
}
