package com.brimerix.customgallery;

public final class R {

    public static final class drawable {
        public static final int button_shape = 2130837584;
        public static final int icon = 2130838619;
        public static final int imagethumb = 2130838623;
        public static final int play_video = 2130838659;
        public static final int selected_shape = 2130838688;
        public static final int tick_icon = 2130838697;
    }

    public static final class id {
        public static final int PhoneImageGrid = 2131558764;
        public static final int container = 2131558528;
        public static final int customactionbarid = 2131558763;
        public static final int emptyview = 2131558726;
        public static final int gcGridViewServices = 2131558762;
        public static final int gcImageViewService = 2131558766;
        public static final int gcImageViewTick = 2131558744;
        public static final int gcImageViewVideo = 2131558745;
        public static final int gcRelativeLayoutServicesRoot = 2131558765;
        public static final int gcTextCounter = 2131558767;
        public static final int gcTextViewServiceTitle = 2131558768;
        public static final int gcViewSelect = 2131558761;
        public static final int menu_send = 2131558785;
        public static final int thumbImage = 2131558743;
    }

    public static final class layout {
        public static final int actionbar = 2130903062;
        public static final int activity_choosefile = 2130903072;
        public static final int emptyview = 2130903153;
        public static final int sample_galleryitem = 2130903164;
        public static final int wtd_activity_album_list = 2130903182;
        public static final int wtd_activity_custom_gallery = 2130903183;
        public static final int wtd_album_item = 2130903184;
        public static final int wtd_galleryitem = 2130903185;
    }

    public static final class menu {
        public static final int images_menu = 2131689480;
    }

    public static final class string {
        public static final int app_name = 2131230771;
        public static final int menu_send = 2131230772;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131165437;
        public static final int AppTheme = 2131165438;
    }
}
