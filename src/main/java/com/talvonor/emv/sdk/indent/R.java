package com.talvonor.emv.sdk.indent;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131099681;

        public static final int purple_200 = 2131100407;

        public static final int purple_500 = 2131100408;

        public static final int purple_700 = 2131100409;

        public static final int teal_200 = 2131100423;

        public static final int teal_700 = 2131100424;

        public static final int white = 2131100431;

        private color() {}
    }

    public static final class id {
        public static final int textView = 2131296945;

        private id() {}
    }

    public static final class layout {
        public static final int activity_launch = 2131492897;

        private layout() {}
    }

    public static final class style {
        public static final int Theme_AppCompat_Translucent = 2131886632;

        public static final int Theme_TransparentActivity = 2131886713;

        private style() {}
    }
}
