package com.sollafen.ganadera;

/** Recursos generados. */
public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296257, app_subtitle = 2131296258, tab_move = 2131296343, tab_plan = 2131296344, tab_kpis = 2131296342, settings_title = 2131296335;
        private string() { }
    }

    public static final class drawable {
        public static int logo = 2130968582, logo_icon = 2130968583, logo_transparent = 2130968584;
        private drawable() { }
    }

    public static final class color {
        public static int brown_primary = 2130837510, brown_dark = 2130837508, brown_darker = 2130837509;
        public static int bg_main = 2130837507, bg_card = 2130837506, white = 2130837522;
        public static int status_green = 2130837518, status_amber = 2130837515, status_red = 2130837519, status_blue = 2130837516, status_gray = 2130837517;
        private color() { }
    }

    public static final class style {
        public static int Theme_SollaFen = 2131361802;
        private style() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720, ic_launcher_round = 2131230721;
        private mipmap() { }
    }
}
