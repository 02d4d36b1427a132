package com.milenor.color;

public final class R {
    private R() {}

    public static final class color {
        private color() {
        }

        public static final int ACCENT_COLOR = 2131099648;
        public static final int ACCENT_COLOR_LIGHT = 2131099649;
        public static final int PRIMARY_COLOR = 2131099650;
        public static final int PRIMARY_COLOR_DARK = 2131099651;
        public static final int PRIMARY_TEXT = 2131099652;
        public static final int SECONDARY_TEXT = 2131099653;
        public static final int ZoneNo = 2131099654;
        public static final int Zone_1 = 2131099655;
        public static final int Zone_2 = 2131099656;
        public static final int Zone_3 = 2131099657;
        public static final int Zone_4 = 2131099658;
        public static final int Zone_5 = 2131099659;
        public static final int colorAccent = 2131099706;
        public static final int colorAccent1 = 2131099707;
        public static final int colorAccent2 = 2131099708;
        public static final int colorAccent3 = 2131099709;
        public static final int colorBackground = 2131099710;
        public static final int colorDarkTint = 2131099711;
        public static final int colorDivider = 2131099712;
        public static final int colorPrimary = 2131099713;
        public static final int colorPrimaryDark = 2131099714;
        public static final int colorSemiAccent = 2131099715;
        public static final int colorSemiAccent1 = 2131099716;
        public static final int colorSemiAccent2 = 2131099717;
        public static final int colorSemiDarkTint = 2131099718;
        public static final int colorText = 2131099719;
        public static final int colorTextSecondary = 2131099720;
        public static final int colorTint = 2131099721;
        public static final int colorTransparent = 2131099722;
        public static final int colorWhite = 2131099723;
    }
}
