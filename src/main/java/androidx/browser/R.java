package androidx.browser;

public final class R {

    public static final class id {
        public static final int browser_actions_header_text = 2131230797;
        public static final int browser_actions_menu_item_icon = 2131230798;
        public static final int browser_actions_menu_item_text = 2131230799;
        public static final int browser_actions_menu_items = 2131230800;
        public static final int browser_actions_menu_view = 2131230801;
    }

    public static final class layout {
        public static final int browser_actions_context_menu_page = 2131361822;
        public static final int browser_actions_context_menu_row = 2131361823;
    }

    public static final class xml {
        public static final int image_share_filepaths = 2131755008;
    }

    public static final class color {
        public static final int browser_actions_bg_grey = 2131034152;
        public static final int browser_actions_divider_color = 2131034153;
        public static final int browser_actions_text_color = 2131034154;
        public static final int browser_actions_title_color = 2131034155;
    }

    public static final class dimen {
        public static final int browser_actions_context_menu_max_width = 2131099725;
        public static final int browser_actions_context_menu_min_padding = 2131099726;
    }

    public static final class string {
        public static final int copy_toast_msg = 2131558479;
        public static final int fallback_menu_item_copy_link = 2131558490;
        public static final int fallback_menu_item_open_in_browser = 2131558491;
        public static final int fallback_menu_item_share_link = 2131558492;
    }

    private R() {}
}
