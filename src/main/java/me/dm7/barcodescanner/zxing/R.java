package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int borderAlpha = 2130968687;

        public static final int borderColor = 2130968688;

        public static final int borderLength = 2130968689;

        public static final int borderWidth = 2130968692;

        public static final int cornerRadius = 2130968913;

        public static final int finderOffset = 2130969067;

        public static final int laserColor = 2130969215;

        public static final int laserEnabled = 2130969216;

        public static final int maskColor = 2130969326;

        public static final int roundedCorner = 2130969572;

        public static final int shouldScaleToFill = 2130969606;

        public static final int squaredFinder = 2130969640;

        private attr() {}
    }

    public static final class color {
        public static final int viewfinder_border = 2131100428;

        public static final int viewfinder_laser = 2131100429;

        public static final int viewfinder_mask = 2131100430;

        private color() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131361860;

        public static final int viewfinder_border_width = 2131361861;

        private integer() {}
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = {2130968687, 2130968688, 2130968689, 2130968692, 2130968913,
                2130969067, 2130969215, 2130969216, 2130969326, 2130969572, 2130969606, 2130969640};

        public static final int BarcodeScannerView_borderAlpha = 0;

        public static final int BarcodeScannerView_borderColor = 1;

        public static final int BarcodeScannerView_borderLength = 2;

        public static final int BarcodeScannerView_borderWidth = 3;

        public static final int BarcodeScannerView_cornerRadius = 4;

        public static final int BarcodeScannerView_finderOffset = 5;

        public static final int BarcodeScannerView_laserColor = 6;

        public static final int BarcodeScannerView_laserEnabled = 7;

        public static final int BarcodeScannerView_maskColor = 8;

        public static final int BarcodeScannerView_roundedCorner = 9;

        public static final int BarcodeScannerView_shouldScaleToFill = 10;

        public static final int BarcodeScannerView_squaredFinder = 11;

        private styleable() {}
    }
}
