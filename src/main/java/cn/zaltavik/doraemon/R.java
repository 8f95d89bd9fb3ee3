package cn.zaltavik.doraemon;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f020000;
        public static final int OverlayDialog = 0x7f020001;
    }
    public static final class drawable {
        public static final int pet_icon = 0x7f010000;
    }
}
