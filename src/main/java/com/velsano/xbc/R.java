package com.velsano.xbc;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;

        public static int purple_200 = 2131034841;

        public static int purple_500 = 2131034842;

        public static int purple_700 = 2131034843;

        public static int teal_200 = 2131034856;

        public static int teal_700 = 2131034857;

        public static int white = 2131034860;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int banner = 2131165318;

        public static int bg_logo_circle = 2131165319;

        public static int bg_white_round_corner = 2131165320;

        public static int btn_cancel = 2131165321;

        public static int btn_confirm = 2131165326;

        public static int btn_login_bg = 2131165327;

        public static int btn_login_green = 2131165328;

        public static int ic_launcher_background = 2131165342;

        public static int ic_launcher_foreground = 2131165343;

        public static int logo = 2131165352;

        public static int logo216216 = 2131165353;

        public static int logo_rounded = 2131165354;

        private drawable() {
        }
    }

    public static final class id {
        public static int dialog_message = 2131230889;

        public static int dialog_title = 2131230890;

        public static int frameLayout = 2131230937;

        public static int negative_button = 2131231051;

        public static int positive_button = 2131231101;

        public static int splashImage = 2131231160;

        public static int webView = 2131231242;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        public static int dialog_permission = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Xbc = 2131820664;

        public static int Theme_Xbc = 2131821170;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

        public static int file_paths = 2131951618;

        private xml() {
        }
    }
}
