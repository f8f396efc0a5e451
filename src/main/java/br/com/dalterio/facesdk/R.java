package br.com.dalterio.facesdk;

public final class R {
    private R() {}

    public static final class attr {
        public static final int animationDuration = 2130772015;
        public static final int bgColor = 2130772059;
        public static final int buttonEnabled = 2130772082;
        public static final int frameColor = 2130772290;
        public static final int frameEnabledColor = 2130772291;
        public static final int frameErrorColor = 2130772292;
        public static final int iconColor = 2130772312;
        public static final int iconRes = 2130772316;
        public static final int maskBgColor = 2130772413;
        public static final int maskFormat = 2130772414;
        public static final int padding = 2130772452;
        public static final int text = 2130772597;
        public static final int textColor = 2130772621;
        
        private attr() {}
    }

    public static final class drawable {
        public static final int clip_face_shape_custom = 2131165293;
        public static final int clip_face_shape_ellipse = 2131165294;
        public static final int clip_face_shape_square = 2131165295;
        public static final int facesdk_bg_custom_button_disabled = 2131165328;
        public static final int facesdk_bg_custom_button_enabled = 2131165329;
        public static final int facesdk_ic_capture = 2131165330;
        public static final int facesdk_ic_close = 2131165331;
        public static final int facesdk_ic_flash_off = 2131165332;
        public static final int facesdk_ic_flash_on = 2131165333;
        public static final int facesdk_ic_switch_camera = 2131165334;
        public static final int face_shape_custom = 2131165325;
        public static final int face_shape_ellipse = 2131165326;
        public static final int face_shape_square = 2131165327;
        public static final int overlay_custom = 2131165401;
        public static final int overlay_ellipse = 2131165402;
        public static final int overlay_square = 2131165403;
        
        private drawable() {}
    }

    public static final class font {
        public static final int facesdk_opensans_bold = 2131230720;
        
        private font() {}
    }

    public static final class id {
        public static final int Ellipsis = 2131296260;
        public static final int Face = 2131296262;
        public static final int Square = 2131296266;
        public static final int btnBack = 2131296354;
        public static final int btnCapture = 2131296355;
        public static final int btnFlash = 2131296356;
        public static final int btnSwitchCamera = 2131296357;
        public static final int flCameraActivity = 2131296426;
        public static final int flashingScreenAnimationView = 2131296427;
        public static final int ivBackgroundColor = 2131296448;
        public static final int ivCustomButtonIcon = 2131296449;
        public static final int ivMaskFormat = 2131296450;
        public static final int ivMaskFormatProgressAnimation = 2131296451;
        public static final int llFaceCustomButton = 2131296461;
        public static final int maskFormatView = 2131296463;
        
        public static final int progressBar = 2131296514;
        public static final int surfaceView = 2131296580;
        public static final int tvCustomButtonText = 2131296623;
        public static final int tvFeedbackMessage = 2131296624;
        public static final int tvHelpText = 2131296625;
        public static final int tvLoading = 2131296626;
        public static final int tvScreenTitle = 2131296627;
        
        private id() {}
    }

    public static final class layout {
        public static final int activity_face_camera = 2131492892;
        public static final int fragment_face_camera = 2131492916;
        public static final int view_custom_button = 2131492981;
        public static final int view_mask_format = 2131492982;

        private layout() {}
    }

    public static final class string {
        public static final int camera_error = 2131755040;
        public static final int request_permission = 2131755167;
        public static final int request_permission_confirmation = 2131755168;
        public static final int request_permission_settings = 2131755169;

        private string() {}
    }

    public static final class style {
        public static final int FaceSDKTheme = 2131820771;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CustomButtonView = {2130772059, 2130772082, 2130772312, 2130772316, 2130772452, 2130772597, 2130772621};
        public static final int CustomButtonView_bgColor = 0;
        public static final int CustomButtonView_buttonEnabled = 1;
        public static final int CustomButtonView_iconColor = 2;
        public static final int CustomButtonView_iconRes = 3;
        public static final int CustomButtonView_padding = 4;
        public static final int CustomButtonView_text = 5;
        public static final int CustomButtonView_textColor = 6;
        public static final int[] MaskFormatView = {2130772015, 2130772290, 2130772291, 2130772292, 2130772413, 2130772414};
        public static final int MaskFormatView_animationDuration = 0;
        public static final int MaskFormatView_frameColor = 1;
        public static final int MaskFormatView_frameEnabledColor = 2;
        public static final int MaskFormatView_frameErrorColor = 3;
        public static final int MaskFormatView_maskBgColor = 4;
        public static final int MaskFormatView_maskFormat = 5;

        private styleable() {}
    }
}
