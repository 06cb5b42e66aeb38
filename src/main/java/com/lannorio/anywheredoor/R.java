package com.lannorio.anywheredoor;

public final class R {
    private R() {}
    public static final class attr {
        private attr() {}
        public static int riv_borderColor = 0x7f030338;
        public static int riv_borderWidth = 0x7f030339;
        public static int riv_bottomLeft_radius = 0x7f03033a;
        public static int riv_bottomRight_radius = 0x7f03033b;
        public static int riv_radius = 0x7f03033c;
        public static int riv_roundAsCircle = 0x7f03033d;
        public static int riv_topLeft_radius = 0x7f03033e;
        public static int riv_topRight_radius = 0x7f03033f;
    }
    public static final class color {
        private color() {}
        public static int colorAccent = 0x7f05002f;
        public static int colorPrimary = 0x7f050030;
        public static int colorPrimaryDark = 0x7f050031;
    }
    public static final class dimen {
        private dimen() {}
        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
    }
    public static final class drawable {
        private drawable() {}
        public static int avatar_1 = 0x7f070077;
        public static int avatar_10 = 0x7f070078;
        public static int avatar_11 = 0x7f070079;
        public static int avatar_12 = 0x7f07007a;
        public static int avatar_13 = 0x7f07007b;
        public static int avatar_14 = 0x7f07007c;
        public static int avatar_15 = 0x7f07007d;
        public static int avatar_16 = 0x7f07007e;
        public static int avatar_17 = 0x7f07007f;
        public static int avatar_18 = 0x7f070080;
        public static int avatar_19 = 0x7f070081;
        public static int avatar_2 = 0x7f070082;
        public static int avatar_20 = 0x7f070083;
        public static int avatar_21 = 0x7f070084;
        public static int avatar_22 = 0x7f070085;
        public static int avatar_23 = 0x7f070086;
        public static int avatar_24 = 0x7f070087;
        public static int avatar_25 = 0x7f070088;
        public static int avatar_26 = 0x7f070089;
        public static int avatar_27 = 0x7f07008a;
        public static int avatar_28 = 0x7f07008b;
        public static int avatar_29 = 0x7f07008c;
        public static int avatar_3 = 0x7f07008d;
        public static int avatar_30 = 0x7f07008e;
        public static int avatar_31 = 0x7f07008f;
        public static int avatar_32 = 0x7f070090;
        public static int avatar_33 = 0x7f070091;
        public static int avatar_34 = 0x7f070092;
        public static int avatar_35 = 0x7f070093;
        public static int avatar_36 = 0x7f070094;
        public static int avatar_37 = 0x7f070095;
        public static int avatar_38 = 0x7f070096;
        public static int avatar_39 = 0x7f070097;
        public static int avatar_4 = 0x7f070098;
        public static int avatar_40 = 0x7f070099;
        public static int avatar_5 = 0x7f07009a;
        public static int avatar_6 = 0x7f07009b;
        public static int avatar_7 = 0x7f07009c;
        public static int avatar_8 = 0x7f07009d;
        public static int avatar_9 = 0x7f07009e;
        public static int bg_add_button_circle = 0x7f0700a1;
        public static int bg_add_card = 0x7f0700a2;
        public static int bg_avatar_circle = 0x7f0700a3;
        public static int bg_button_delete = 0x7f0700a4;
        public static int bg_button_outline = 0x7f0700a5;
        public static int bg_button_rounded = 0x7f0700a6;
        public static int bg_button_small = 0x7f0700a7;
        public static int bg_call_status = 0x7f0700a8;
        public static int bg_callback_button = 0x7f0700a9;
        public static int bg_contact_card = 0x7f0700aa;
        public static int bg_contact_item = 0x7f0700ab;
        public static int bg_edittext = 0x7f0700ac;
        public static int bg_family_tag = 0x7f0700ad;
        public static int bg_share_card_left = 0x7f0700ae;
        public static int bg_share_card_right = 0x7f0700af;
        public static int bg_visitor_tag = 0x7f0700b0;
        public static int circle_background = 0x7f0700b9;
        public static int circle_button_green = 0x7f0700ba;
        public static int circle_button_red = 0x7f0700bb;
        public static int circle_red_background = 0x7f0700bc;
        public static int ic_arrow_back = 0x7f0700c2;
        public static int ic_call = 0x7f0700c4;
        public static int ic_call_end = 0x7f0700cb;
        public static int ic_hang_up = 0x7f0700ce;
        public static int icon_accept = 0x7f0700d9;
        public static int icon_decline = 0x7f0700da;
        public static int selected_avatar_border = 0x7f070123;
    }
    public static final class id {
        private id() {}
        public static int btnAccept = 0x7f080058;
        public static int btnAdd = 0x7f080059;
        public static int btnAddContact = 0x7f08005a;
        public static int btnBack = 0x7f08005b;
        public static int btnCallback = 0x7f08005c;
        public static int btnCancelDownload = 0x7f08005d;
        public static int btnCheckUpdate = 0x7f08005e;
        public static int btnDecline = 0x7f08005f;
        public static int btnDelete = 0x7f080060;
        public static int btnEdit = 0x7f080061;
        public static int btnHangUp = 0x7f080062;
        public static int btnLogUpload = 0x7f080063;
        public static int btnManage = 0x7f080064;
        public static int btnSettings = 0x7f080065;
        public static int btnShare = 0x7f080066;
        public static int btnUpgrade = 0x7f080067;
        public static int btn_hang_up = 0x7f080068;
        public static int deleteBackground = 0x7f08008d;
        public static int emptyStateLayout = 0x7f0800a9;
        public static int etContactName = 0x7f0800ae;
        public static int gridAvatarSelection = 0x7f0800c7;
        public static int ivAvatar = 0x7f0800dd;
        public static int ivAvatarGrid = 0x7f0800de;
        public static int ivCallStatus = 0x7f0800df;
        public static int ivContactAvatar = 0x7f0800e0;
        public static int ivQRCode = 0x7f0800e1;
        public static int local_camera = 0x7f0800ed;
        public static int mainContent = 0x7f0800ef;
        public static int progress = 0x7f08014c;
        public static int progressBar = 0x7f08014d;
        public static int radioFamily = 0x7f080151;
        public static int radioGroupIdentity = 0x7f080152;
        public static int radioGuest = 0x7f080153;
        public static int recyclerViewCallHistory = 0x7f080156;
        public static int recyclerViewContacts = 0x7f080157;
        public static int renderer = 0x7f080158;
        public static int selectedAvatar = 0x7f080185;
        public static int selectedBorder = 0x7f080186;
        public static int shareInstruction = 0x7f080188;
        public static int tabLayout = 0x7f0801a9;
        public static int tvAccessPassword = 0x7f0801d8;
        public static int tvCallDate = 0x7f0801d9;
        public static int tvCallDuration = 0x7f0801da;
        public static int tvCallStatus = 0x7f0801db;
        public static int tvCallStatusText = 0x7f0801dc;
        public static int tvContactName = 0x7f0801dd;
        public static int tvIdentity = 0x7f0801de;
        public static int tvInviteTitle = 0x7f0801df;
        public static int tvName = 0x7f0801e0;
        public static int tvRoomNumber = 0x7f0801e1;
        public static int tvStatus = 0x7f0801e2;
        public static int tvTitle = 0x7f0801e3;
        public static int tvUploadStatus = 0x7f0801e4;
        public static int viewPager = 0x7f0801ea;
    }
    public static final class layout {
        private layout() {}
        public static int activity_avatar_selection = 0x7f0b001c;
        public static int activity_call_response = 0x7f0b001d;
        public static int activity_contacts = 0x7f0b001e;
        public static int activity_family_audio_call = 0x7f0b001f;
        public static int activity_family_home = 0x7f0b0020;
        public static int activity_ota = 0x7f0b0021;
        public static int activity_robot_control = 0x7f0b0022;
        public static int activity_settings = 0x7f0b0023;
        public static int activity_share = 0x7f0b0024;
        public static int dialog_add_contact = 0x7f0b0035;
        public static int fragment_call_history = 0x7f0b0036;
        public static int fragment_contacts = 0x7f0b0037;
        public static int item_add_contact = 0x7f0b003a;
        public static int item_avatar_grid = 0x7f0b003b;
        public static int item_avatar_selection = 0x7f0b003c;
        public static int item_call_record = 0x7f0b003d;
        public static int item_contact_card = 0x7f0b003e;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int share_instruction = 0x7f1000ab;
        public static int visit_prod_base_url = 0x7f1000b3;
        public static int visit_stage_base_url = 0x7f1000b4;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f11000a;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] RoundImageView = { 0x7f030338, 0x7f030339, 0x7f03033a, 0x7f03033b, 0x7f03033c, 0x7f03033d, 0x7f03033e, 0x7f03033f };
        public static int RoundImageView_riv_borderColor = 0;
        public static int RoundImageView_riv_borderWidth = 1;
        public static int RoundImageView_riv_bottomLeft_radius = 2;
        public static int RoundImageView_riv_bottomRight_radius = 3;
        public static int RoundImageView_riv_radius = 4;
        public static int RoundImageView_riv_roundAsCircle = 5;
        public static int RoundImageView_riv_topLeft_radius = 6;
        public static int RoundImageView_riv_topRight_radius = 7;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }
}
