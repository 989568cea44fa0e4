package com.fendalia.signage;

public final class R {

    private R() { }

    public static final class color {
        private color() { }

        public static int branding_background = 0x7f050021;
        public static int fendalia_blue = 0x7f050060;
        public static int fendalia_muted = 0x7f050061;
        public static int fendalia_navy = 0x7f050062;
        public static int fendalia_panel = 0x7f050063;
        public static int fendalia_panel_light = 0x7f050064;
        public static int fendalia_purple = 0x7f050065;
        public static int fendalia_success = 0x7f050066;
        public static int fendalia_text = 0x7f050067;
        public static int fendalia_warning = 0x7f050068;
    }

    public static final class drawable {
        private drawable() { }

        public static int branding_logo = 0x7f070079;
        public static int cold_boot_poster = 0x7f070082;
        public static int dashboard_card = 0x7f070083;
        public static int ely_launcher_icon = 0x7f070089;
    }

    public static final class id {
        private id() { }

        public static int bootProgressBar = 0x7f08005d;
        public static int bootProgressText = 0x7f08005e;
        public static int bootStatusText = 0x7f08005f;
        public static int brandHeader = 0x7f080065;
        public static int brandingDetailsText = 0x7f080066;
        public static int brandingLogoView = 0x7f080067;
        public static int brandingView = 0x7f080068;
        public static int controlsScrollView = 0x7f080088;
        public static int dashboardAboutButton = 0x7f080091;
        public static int dashboardCloseButton = 0x7f080092;
        public static int dashboardConnectionText = 0x7f080093;
        public static int dashboardDeviceIdText = 0x7f080094;
        public static int dashboardDeviceInfoButton = 0x7f080095;
        public static int dashboardDrawer = 0x7f080096;
        public static int dashboardNetworkButton = 0x7f080097;
        public static int dashboardNetworkCard = 0x7f080098;
        public static int dashboardPlaybackButton = 0x7f080099;
        public static int dashboardPlayerCard = 0x7f08009a;
        public static int dashboardSettingsButton = 0x7f08009b;
        public static int dashboardStatusText = 0x7f08009c;
        public static int dashboardSummaryRow = 0x7f08009d;
        public static int dashboardSyncButton = 0x7f08009e;
        public static int dashboardSystemButton = 0x7f08009f;
        public static int dashboardUsbButton = 0x7f0800a0;
        public static int displayModeContainer = 0x7f0800b5;
        public static int displayModeCrop = 0x7f0800b6;
        public static int displayModeFit = 0x7f0800b7;
        public static int displayModeGroup = 0x7f0800b8;
        public static int displayModeStretch = 0x7f0800b9;
        public static int drawerDeviceIdText = 0x7f0800c2;
        public static int goToPlaybackButton = 0x7f0800e8;
        public static int layoutZoneContainer = 0x7f080108;
        public static int localUploadPinInput = 0x7f080111;
        public static int localUploadUrlText = 0x7f080112;
        public static int macIdText = 0x7f080114;
        public static int mainContent = 0x7f080115;
        public static int modeGroup = 0x7f080132;
        public static int modeOffline = 0x7f080133;
        public static int modeOnline = 0x7f080134;
        public static int offlineControlsContainer = 0x7f080167;
        public static int onlineControlsContainer = 0x7f08016a;
        public static int openAutoStartSettingsButton = 0x7f08016b;
        public static int openDeviceSettingsButton = 0x7f08016c;
        public static int pairingCodeText = 0x7f08017f;
        public static int pairingQrImage = 0x7f080180;
        public static int playbackImageView = 0x7f08018c;
        public static int playbackInfoText = 0x7f08018d;
        public static int playbackSurface = 0x7f08018e;
        public static int playbackVideoView = 0x7f08018f;
        public static int playbackWebView = 0x7f080190;
        public static int playerStatusCard = 0x7f080191;
        public static int registerDeviceButton = 0x7f08019a;
        public static int registrationStatusText = 0x7f08019b;
        public static int rootContainer = 0x7f0801a2;
        public static int saveLocalUploadPinButton = 0x7f0801a5;
        public static int saveUsbFolderButton = 0x7f0801a6;
        public static int screenOrientation270 = 0x7f0801ac;
        public static int screenOrientationAuto = 0x7f0801ad;
        public static int screenOrientationContainer = 0x7f0801ae;
        public static int screenOrientationGroup = 0x7f0801af;
        public static int screenOrientationLandscape = 0x7f0801b0;
        public static int screenOrientationPortrait = 0x7f0801b1;
        public static int selectUsbFolderButton = 0x7f0801c1;
        public static int settingsHelpText = 0x7f0801c5;
        public static int startLocalPlaybackButton = 0x7f0801e3;
        public static int startServiceButton = 0x7f0801e4;
        public static int statusText = 0x7f0801e9;
        public static int stopLocalPlaybackButton = 0x7f0801eb;
        public static int syncButton = 0x7f0801f0;
        public static int syncStatusCard = 0x7f0801f1;
        public static int titleText = 0x7f080213;
        public static int toggleWatchdogButton = 0x7f080216;
        public static int usbFolderHelpText = 0x7f080229;
        public static int usbFolderNameInput = 0x7f08022a;
        public static int usbSyncAutoText = 0x7f08022b;
        public static int volumeContainer = 0x7f080236;
        public static int volumeSeekBar = 0x7f080237;
        public static int volumeValueText = 0x7f080238;
    }

    public static final class layout {
        private layout() { }

        public static int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() { }

        public static int about_message = 0x7f0e001b;
        public static int app_name = 0x7f0e001d;
        public static int brand_name = 0x7f0e0025;
        public static int branding_preparing = 0x7f0e0026;
        public static int device_status_default = 0x7f0e0032;
        public static int restricted_settings_message = 0x7f0e00a4;
        public static int start_player = 0x7f0e00ab;
        public static int support_footer = 0x7f0e00ad;
        public static int sync_content = 0x7f0e00ae;
    }

    public static final class style {
        private style() { }

        public static int Theme_FendaliaSignagePlayer = 0x7f0f0227;
    }

    public static final class xml {
        private xml() { }

        public static int device_admin_receiver = 0x7f110000;
        public static int file_paths = 0x7f110001;
    }
}
