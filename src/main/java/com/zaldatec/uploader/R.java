package com.zaldatec.uploader;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash = 2131165296;
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int tv_banner = 2131165300;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme_NoActionBar = 2131623942;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558441;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 2131755009;
        public static int config = 2131755008;
        public static int network_security_config = 2131755010;
    }
}
