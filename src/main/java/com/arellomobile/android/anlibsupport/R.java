package com.arellomobile.android.anlibsupport;

public final class R {
    public static final class attr {
        public static final int fitType = 0x7f010002;
        public static final int maxScale = 0x7f010003;
        public static final int scaler = 0x7f010004;
        public static final int sideScale = 0x7f010001;
        public static final int squareWay = 0x7f010000;
    }
    public static final class id {
        public static final int crop_center = 0x7f080011;
        public static final int fill_center = 0x7f080012;
        public static final int height_side = 0x7f08000c;
        public static final int intent_tag = 0x7f080000;
        public static final int max_side = 0x7f08000d;
        public static final int min_side = 0x7f08000e;
        public static final int none = 0x7f08000f;
        public static final int viewholder_tag = 0x7f080001;
        public static final int width_side = 0x7f080010;
    }
    public static final class styleable {
        public static final int SquareImageView_sideScale = 1;
        public static final int SquareImageView_squareWay = 0;
        public static final int[] SquareImageView = {0x7f010000, 0x7f010001};
        public static final int ZoomImageView_fitType = 0;
        public static final int ZoomImageView_maxScale = 1;
        public static final int ZoomImageView_scaler = 2;
        public static final int[] ZoomImageView = {0x7f010002, 0x7f010003, 0x7f010004};
    }
}
