package com.belsavex.soundplayer;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 2131296265;
        public static final int accessibility_custom_action_0 = 2131296266;
        public static final int accessibility_custom_action_1 = 2131296267;
        public static final int accessibility_custom_action_10 = 2131296268;
        public static final int accessibility_custom_action_11 = 2131296269;
        public static final int accessibility_custom_action_12 = 2131296270;
        public static final int accessibility_custom_action_13 = 2131296271;
        public static final int accessibility_custom_action_14 = 2131296272;
        public static final int accessibility_custom_action_15 = 2131296273;
        public static final int accessibility_custom_action_16 = 2131296274;
        public static final int accessibility_custom_action_17 = 2131296275;
        public static final int accessibility_custom_action_18 = 2131296276;
        public static final int accessibility_custom_action_19 = 2131296277;
        public static final int accessibility_custom_action_2 = 2131296278;
        public static final int accessibility_custom_action_20 = 2131296279;
        public static final int accessibility_custom_action_21 = 2131296280;
        public static final int accessibility_custom_action_22 = 2131296281;
        public static final int accessibility_custom_action_23 = 2131296282;
        public static final int accessibility_custom_action_24 = 2131296283;
        public static final int accessibility_custom_action_25 = 2131296284;
        public static final int accessibility_custom_action_26 = 2131296285;
        public static final int accessibility_custom_action_27 = 2131296286;
        public static final int accessibility_custom_action_28 = 2131296287;
        public static final int accessibility_custom_action_29 = 2131296288;
        public static final int accessibility_custom_action_3 = 2131296289;
        public static final int accessibility_custom_action_30 = 2131296290;
        public static final int accessibility_custom_action_31 = 2131296291;
        public static final int accessibility_custom_action_4 = 2131296292;
        public static final int accessibility_custom_action_5 = 2131296293;
        public static final int accessibility_custom_action_6 = 2131296294;
        public static final int accessibility_custom_action_7 = 2131296295;
        public static final int accessibility_custom_action_8 = 2131296296;
        public static final int accessibility_custom_action_9 = 2131296297;
        public static final int action_container = 2131296306;
        public static final int action_divider = 2131296308;
        public static final int action_image = 2131296309;
        public static final int action_text = 2131296315;
        public static final int actions = 2131296316;
        public static final int async = 2131296324;
        public static final int blocking = 2131296333;
        public static final int chronometer = 2131296356;
        public static final int dialog_button = 2131296371;
        public static final int edit_text_id = 2131296376;
        public static final int forever = 2131296390;
        public static final int hide_ime_id = 2131296396;
        public static final int icon = 2131296404;
        public static final int icon_group = 2131296405;
        public static final int info = 2131296412;
        public static final int italic = 2131296414;
        public static final int line1 = 2131296417;
        public static final int line3 = 2131296418;
        public static final int normal = 2131296431;
        public static final int notification_background = 2131296432;
        public static final int notification_main_column = 2131296433;
        public static final int notification_main_column_container = 2131296434;
        public static final int right_icon = 2131296452;
        public static final int right_side = 2131296453;
        public static final int tag_accessibility_actions = 2131296493;
        public static final int tag_accessibility_clickable_spans = 2131296494;
        public static final int tag_accessibility_heading = 2131296495;
        public static final int tag_accessibility_pane_title = 2131296496;
        public static final int tag_on_apply_window_listener = 2131296497;
        public static final int tag_on_receive_content_listener = 2131296498;
        public static final int tag_on_receive_content_mime_types = 2131296499;
        public static final int tag_screen_reader_focusable = 2131296500;
        public static final int tag_state_description = 2131296501;
        public static final int tag_transition_group = 2131296502;
        public static final int tag_unhandled_key_event_manager = 2131296503;
        public static final int tag_unhandled_key_listeners = 2131296504;
        public static final int tag_window_insets_animation_callback = 2131296505;
        public static final int text = 2131296506;
        public static final int text2 = 2131296507;
        public static final int time = 2131296510;
        public static final int title = 2131296511;
        public static final int view_tree_lifecycle_owner = 2131296522;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361798;

        private integer() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165272;
        public static final int compat_button_inset_vertical_material = 2131165273;
        public static final int compat_button_padding_horizontal_material = 2131165274;
        public static final int compat_button_padding_vertical_material = 2131165275;
        public static final int compat_control_corner_material = 2131165276;
        public static final int compat_notification_large_icon_max_height = 2131165277;
        public static final int compat_notification_large_icon_max_width = 2131165278;
        public static final int notification_action_icon_size = 2131165293;
        public static final int notification_action_text_size = 2131165294;
        public static final int notification_big_circle_margin = 2131165295;
        public static final int notification_content_margin_start = 2131165296;
        public static final int notification_large_icon_height = 2131165297;
        public static final int notification_large_icon_width = 2131165298;
        public static final int notification_main_column_padding_top = 2131165299;
        public static final int notification_media_narrow_margin = 2131165300;
        public static final int notification_right_icon_size = 2131165301;
        public static final int notification_right_side_padding_top = 2131165302;
        public static final int notification_small_icon_background_padding = 2131165303;
        public static final int notification_small_icon_size_as_large = 2131165304;
        public static final int notification_subtext_size = 2131165305;
        public static final int notification_top_pad = 2131165306;
        public static final int notification_top_pad_large_text = 2131165307;

        private dimen() {
        }
    }

    public static final class color {
        public static final int androidx_core_ripple_material_light = 2131099675;
        public static final int androidx_core_secondary_text_default_material_light = 2131099676;
        public static final int call_notification_answer_color = 2131099694;
        public static final int call_notification_decline_color = 2131099695;
        public static final int notification_action_color_filter = 2131099733;
        public static final int notification_icon_bg_color = 2131099734;

        private color() {
        }
    }

    public static final class string {
        public static final int call_notification_answer_action = 2131755039;
        public static final int call_notification_answer_video_action = 2131755040;
        public static final int call_notification_decline_action = 2131755041;
        public static final int call_notification_hang_up_action = 2131755042;
        public static final int call_notification_incoming_text = 2131755043;
        public static final int call_notification_ongoing_text = 2131755044;
        public static final int call_notification_screening_text = 2131755045;
        public static final int status_bar_notification_info_overflow = 2131755104;

        private string() {
        }
    }

    public static final class layout {
        public static final int custom_dialog = 2131492900;
        public static final int ime_base_split_test_activity = 2131492903;
        public static final int ime_secondary_split_test_activity = 2131492904;
        public static final int notification_action = 2131492909;
        public static final int notification_action_tombstone = 2131492910;
        public static final int notification_template_custom_big = 2131492917;
        public static final int notification_template_icon_group = 2131492918;
        public static final int notification_template_part_chronometer = 2131492922;
        public static final int notification_template_part_time = 2131492923;

        private layout() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820808;
        public static final int TextAppearance_Compat_Notification_Info = 2131820809;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820811;
        public static final int TextAppearance_Compat_Notification_Time = 2131820814;
        public static final int TextAppearance_Compat_Notification_Title = 2131820816;
        public static final int Widget_Compat_NotificationActionContainer = 2131820930;
        public static final int Widget_Compat_NotificationActionText = 2131820931;

        private style() {
        }
    }

    public static final class drawable {
        public static final int ic_call_answer = 2131230836;
        public static final int ic_call_answer_low = 2131230837;
        public static final int ic_call_answer_video = 2131230838;
        public static final int ic_call_answer_video_low = 2131230839;
        public static final int ic_call_decline = 2131230840;
        public static final int ic_call_decline_low = 2131230841;
        public static final int notification_action_background = 2131230858;
        public static final int notification_bg = 2131230859;
        public static final int notification_bg_low = 2131230860;
        public static final int notification_bg_low_normal = 2131230861;
        public static final int notification_bg_low_pressed = 2131230862;
        public static final int notification_bg_normal = 2131230863;
        public static final int notification_bg_normal_pressed = 2131230864;
        public static final int notification_icon_background = 2131230865;
        public static final int notification_oversize_large_icon_bg = 2131230866;
        public static final int notification_template_icon_bg = 2131230867;
        public static final int notification_template_icon_low_bg = 2131230868;
        public static final int notification_tile_bg = 2131230869;
        public static final int notify_panel_notification_icon_bg = 2131230870;

        private drawable() {
        }
    }

    public static final class attr {
        public static final int alpha = 2130968617;
        public static final int font = 2130968774;
        public static final int fontProviderAuthority = 2130968776;
        public static final int fontProviderCerts = 2130968777;
        public static final int fontProviderFetchStrategy = 2130968779;
        public static final int fontProviderFetchTimeout = 2130968780;
        public static final int fontProviderPackage = 2130968781;
        public static final int fontProviderQuery = 2130968782;
        public static final int fontProviderSystemFontFamily = 2130968783;
        public static final int fontStyle = 2130968784;
        public static final int fontVariationSettings = 2130968785;
        public static final int fontWeight = 2130968786;
        public static final int lStar = 2130968813;
        public static final int nestedScrollViewStyle = 2130968900;
        public static final int queryPatterns = 2130968919;
        public static final int shortcutMatchRequired = 2130968931;
        public static final int ttcIndex = 2130968996;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int Capability_queryPatterns = 0;
        public static final int Capability_shortcutMatchRequired = 1;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_lStar = 4;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        public static final int[] Capability = {2130968919, 2130968931};
        public static final int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968617, 2130968813};
        public static final int[] FontFamily = {2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968774, 2130968784, 2130968785, 2130968786, 2130968996};
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};

        private styleable() {
        }
    }
}
