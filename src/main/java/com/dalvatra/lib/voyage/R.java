package com.dalvatra.lib.voyage;

public final class R {
    private R(){}

    public static final class anim {
        private anim(){}

        public static final int boom_view_enter=0x7f01000c;

        public static final int boom_view_exit=0x7f01000d;

        public static final int bottom_in=0x7f01000e;

        public static final int bottom_out=0x7f01000f;

        public static final int custom_dialog_bounce_animation=0x7f01001c;

        public static final int custom_dialog_bounce_animation_reverse=0x7f01001d;

        public static final int right_in=0x7f010026;

        public static final int right_out=0x7f010027;
    }

    public static final class attr {
        private attr(){}

        public static final int boomEditTextColor=0x7f040081;

        public static final int editBoxGap=0x7f04015d;

        public static final int editBoxWindow=0x7f04015e;

        public static final int editBoxWindowChecked=0x7f04015f;

        public static final int editBoxWindowInputted=0x7f040160;

        public static final int editLength=0x7f040161;

        public static final int minGapWidth=0x7f040280;

        public static final int showEditBoxWindow=0x7f0402f6;

        public static final int webTitleBackground=0x7f0403af;

        public static final int webTitleMarginTop=0x7f0403b0;
    }

    public static final class color {
        private color(){}

        public static final int amountTextColor=0x7f050023;

        public static final int buttonBackgroundNormalColor=0x7f05004b;

        public static final int buttonBackgroundPressedColor=0x7f05004c;

        public static final int buttonBackgroundStrokeColor=0x7f05004d;

        public static final int buttonBackgroundUnenabledColor=0x7f05004e;

        public static final int cancelButtonBackgroundColor=0x7f050051;

        public static final int cancelButtonBackgroundPressedColor=0x7f050052;

        public static final int cancelButtonBackgroundUnabledColor=0x7f050053;

        public static final int cancel_text_color=0x7f050054;

        public static final int cashierButtonPressedColor=0x7f050059;

        public static final int cashierNoticeBackgroundColor=0x7f05005a;

        public static final int cashierNoticeStrokeColor=0x7f05005b;

        public static final int changeAccountColor=0x7f05005c;

        public static final int description_text_color=0x7f05007a;

        public static final int dialogInputHintColor=0x7f0500a1;

        public static final int dialogTitleColor=0x7f0500a2;

        public static final int dialogTitleColor2=0x7f0500a3;

        public static final int dividerColor=0x7f0500a8;

        public static final int feed_type_account_back=0x7f0500ab;

        public static final int feed_type_account_font=0x7f0500ac;

        public static final int feed_type_bugreport_back=0x7f0500ad;

        public static final int feed_type_bugreport_font=0x7f0500ae;

        public static final int feed_type_other_back=0x7f0500af;

        public static final int feed_type_other_font=0x7f0500b0;

        public static final int feed_type_performance_back=0x7f0500b1;

        public static final int feed_type_performance_font=0x7f0500b2;

        public static final int feed_type_purchase_back=0x7f0500b3;

        public static final int feed_type_purchase_font=0x7f0500b4;

        public static final int feed_type_suggestion_back=0x7f0500b5;

        public static final int feed_type_suggestion_font=0x7f0500b6;

        public static final int foreground_pressed_color=0x7f0500b9;

        public static final int helpContentBackgroundColor=0x7f0500bc;

        public static final int linkColor=0x7f0500bf;

        public static final int loginButtonColor=0x7f0500c0;

        public static final int maskColor=0x7f0500c1;

        public static final int realNameAuthenticationWarmColor=0x7f050128;

        public static final int resendVerificationCodeTextColor=0x7f050129;

        public static final int spaceColor=0x7f050132;

        public static final int subTitleColor=0x7f050133;

        public static final int subTitleTextColor=0x7f050134;

        public static final int transparent=0x7f05014a;

        public static final int transparent2=0x7f05014b;

        public static final int userPolicyColor=0x7f050182;

        public static final int userPolicyColor2=0x7f050183;

        public static final int verificationSubTitleTextColor=0x7f050184;

        public static final int white=0x7f050185;
    }

    public static final class dimen {
        private dimen(){}

        public static final int dialogTitleTextSize=0x7f0600c9;

        public static final int qrcode_size=0x7f0601bd;

        public static final int size14=0x7f0601be;

        public static final int size16=0x7f0601bf;

        public static final int webTitleLandMarginTop=0x7f0601d2;

        public static final int webTitleMarginTop=0x7f0601d3;
    }

    public static final class drawable {
        private drawable(){}

        public static final int anim_loading=0x7f070094;

        public static final int boom_check_box=0x7f0700ec;

        public static final int boom_edit_cursor=0x7f0700ed;

        public static final int boom_phone=0x7f0700ee;

        public static final int boom_scroll_bar=0x7f0700ef;

        public static final int boom_unselect=0x7f0700f0;

        public static final int boom_xieyi_select=0x7f0700f1;

        public static final int boom_youke=0x7f0700f2;

        public static final int divider_empty_12=0x7f070132;

        public static final int divider_empty_8=0x7f070133;

        public static final int divider_normal=0x7f070134;

        public static final int feed_back_type_account=0x7f070135;

        public static final int feed_back_type_bugreport=0x7f070136;

        public static final int feed_back_type_other=0x7f070137;

        public static final int feed_back_type_performance=0x7f070138;

        public static final int feed_back_type_purchase=0x7f070139;

        public static final int feed_back_type_suggestion=0x7f07013a;

        public static final int feed_detail_no_replay_back=0x7f07013b;

        public static final int image_picker_check_box=0x7f070146;

        public static final int input_code_box=0x7f070148;

        public static final int input_code_box_inputted=0x7f070149;

        public static final int item_background=0x7f07014a;

        public static final int progressbar_background=0x7f07016f;

        public static final int selector_agreement_policy=0x7f070170;

        public static final int selector_background_button=0x7f070171;

        public static final int selector_foreground=0x7f070172;

        public static final int selector_resend_button_text_color=0x7f070173;

        public static final int shape_background_authentication_info_description=0x7f070174;

        public static final int shape_background_button_cancel_normal=0x7f070175;

        public static final int shape_background_button_cancel_pressed=0x7f070176;

        public static final int shape_background_button_cancel_unabled=0x7f070177;

        public static final int shape_background_button_change_account=0x7f070178;

        public static final int shape_background_button_normal=0x7f070179;

        public static final int shape_background_button_pressed=0x7f07017a;

        public static final int shape_background_button_unenabled=0x7f07017b;

        public static final int shape_background_cahsier=0x7f07017c;

        public static final int shape_background_cahsier_normal=0x7f07017d;

        public static final int shape_background_corner_12=0x7f07017e;

        public static final int shape_background_corner_18=0x7f07017f;

        public static final int shape_background_corner_8=0x7f070180;

        public static final int shape_background_edit_corner_12=0x7f070181;

        public static final int shape_background_edit_corner_8=0x7f070182;

        public static final int shape_background_help_content=0x7f070183;

        public static final int shape_background_notice=0x7f070184;

        public static final int shape_background_privacy_policy=0x7f070185;

        public static final int shape_background_toast=0x7f070186;

        public static final int shape_dialog_background_help=0x7f070187;

        public static final int shape_dialog_background_help_landscape=0x7f070188;

        public static final int shape_login_refresh=0x7f070189;

        public static final int shape_recharge_point=0x7f07018a;

        public static final int shape_rectangle_line=0x7f07018b;

        public static final int shape_toast_background=0x7f07018c;
    }

    public static final class id {
        private id(){}

        public static final int main_icon=0x7f090155;

        public static final int tv_toast_content=0x7f090253;
    }

    public static final class integer {
        private integer(){}

        public static final int max_feed_comment_length=0x7f0a000e;
    }

    public static final class layout {
        private layout(){}

        public static final int toast_cutom_default=0x7f0c00a8;
    }

    public static final class mipmap {
        private mipmap(){}

        public static final int boom_agreement_ic_call=0x7f0e0002;

        public static final int boom_agreement_ic_save=0x7f0e0003;

        public static final int boom_attestation_done=0x7f0e0004;

        public static final int boom_ic_nonetwork=0x7f0e0005;

        public static final int boom_ic_phone=0x7f0e0006;

        public static final int boom_ic_selected=0x7f0e0007;

        public static final int boom_ic_unselect=0x7f0e0008;

        public static final int boom_ic_xieyi_select=0x7f0e0009;

        public static final int boom_ic_xieyi_unselect=0x7f0e000a;

        public static final int boom_ic_youke=0x7f0e000b;

        public static final int boom_pay_ic_back=0x7f0e000c;

        public static final int boom_pop_bg=0x7f0e000d;

        public static final int boom_pop_sign=0x7f0e000e;

        public static final int boom_toast_fail=0x7f0e000f;

        public static final int boom_toast_success=0x7f0e0010;

        public static final int loading_00=0x7f0e0011;

        public static final int loading_01=0x7f0e0012;

        public static final int loading_02=0x7f0e0013;

        public static final int loading_03=0x7f0e0014;

        public static final int loading_04=0x7f0e0015;

        public static final int loading_05=0x7f0e0016;

        public static final int loading_06=0x7f0e0017;

        public static final int loading_07=0x7f0e0018;

        public static final int loading_08=0x7f0e0019;

        public static final int loading_09=0x7f0e001a;

        public static final int loading_10=0x7f0e001b;

        public static final int loading_11=0x7f0e001c;

        public static final int loading_12=0x7f0e001d;

        public static final int loading_13=0x7f0e001e;

        public static final int loading_14=0x7f0e001f;

        public static final int loading_15=0x7f0e0020;

        public static final int loading_16=0x7f0e0021;

        public static final int loading_17=0x7f0e0022;

        public static final int loading_18=0x7f0e0023;

        public static final int loading_19=0x7f0e0024;

        public static final int loading_20=0x7f0e0025;

        public static final int loading_21=0x7f0e0026;

        public static final int loading_22=0x7f0e0027;

        public static final int loading_23=0x7f0e0028;

        public static final int loading_24=0x7f0e0029;

        public static final int loading_25=0x7f0e002a;

        public static final int loading_26=0x7f0e002b;

        public static final int loading_27=0x7f0e002c;

        public static final int loading_28=0x7f0e002d;

        public static final int loading_29=0x7f0e002e;

        public static final int loading_30=0x7f0e002f;

        public static final int loading_31=0x7f0e0030;

        public static final int loading_32=0x7f0e0031;

        public static final int loading_33=0x7f0e0032;

        public static final int loading_34=0x7f0e0033;

        public static final int loading_35=0x7f0e0034;

        public static final int loading_36=0x7f0e0035;

        public static final int loading_37=0x7f0e0036;

        public static final int loading_38=0x7f0e0037;

        public static final int loading_39=0x7f0e0038;

        public static final int loading_40=0x7f0e0039;

        public static final int loading_41=0x7f0e003a;

        public static final int login_ic_refresh=0x7f0e003b;

        public static final int photo_ic_selected=0x7f0e003c;

        public static final int photo_ic_unselect=0x7f0e003d;

        public static final int sug_ic_answer=0x7f0e003e;

        public static final int sug_ic_back_b=0x7f0e003f;

        public static final int sug_ic_back_w=0x7f0e0040;

        public static final int sug_ic_bug=0x7f0e0041;

        public static final int sug_ic_delete=0x7f0e0042;

        public static final int sug_ic_detilebg=0x7f0e0043;

        public static final int sug_ic_function=0x7f0e0044;

        public static final int sug_ic_idea=0x7f0e0045;

        public static final int sug_ic_kefu=0x7f0e0046;

        public static final int sug_ic_load=0x7f0e0047;

        public static final int sug_ic_next=0x7f0e0048;

        public static final int sug_ic_others=0x7f0e0049;

        public static final int sug_ic_pay=0x7f0e004a;

        public static final int sug_ic_picture=0x7f0e004b;

        public static final int sug_ic_question=0x7f0e004c;

        public static final int sug_ic_reply=0x7f0e004d;

        public static final int sug_ic_select=0x7f0e004e;

        public static final int sug_ic_tips=0x7f0e004f;

        public static final int sug_ic_unselect=0x7f0e0050;
    }

    public static final class string {
        private string(){}

        public static final int app_name=0x7f110057;

        public static final int code_already_login=0x7f11006e;

        public static final int code_bound_failed=0x7f11006f;

        public static final int code_init_failed=0x7f110070;

        public static final int code_init_failed_config=0x7f110071;

        public static final int code_init_failed_duplicate=0x7f110072;

        public static final int code_init_failed_signature=0x7f110073;

        public static final int code_lack_appsflyer_key=0x7f110074;

        public static final int code_lack_third_config=0x7f110075;

        public static final int code_login_failed=0x7f110076;

        public static final int code_no_login_token=0x7f110077;

        public static final int code_not_initialized=0x7f110078;

        public static final int code_not_login=0x7f110079;

        public static final int code_order_already_purchased=0x7f11007a;

        public static final int code_parameter_invalid=0x7f11007b;

        public static final int code_quit_close_account=0x7f11007c;

        public static final int code_return_data_error=0x7f11007d;

        public static final int code_success=0x7f11007e;

        public static final int code_un_support_google_pwd=0x7f11007f;

        public static final int code_user_close_purchase=0x7f110080;

        public static final int code_window_closed=0x7f110081;
    }

    public static final class style {
        private style(){}

        public static final int BaseDialog=0x7f120108;

        public static final int BoomActivityBaseFullScreen=0x7f12010a;

        public static final int BoomActivityFullScreen=0x7f12010b;

        public static final int BoomEditStyle=0x7f12010c;

        public static final int BottomSheetDialog=0x7f12010d;

        public static final int CustomDialog=0x7f120112;

        public static final int NoAnimationDialog=0x7f120122;

        public static final int TranslateBottomToTop=0x7f12023e;

        public static final int ViewAnimation=0x7f120241;

        public static final int ViewDialog=0x7f120242;

        public static final int WebTheme=0x7f120243;

        public static final int landWebExternalStyle=0x7f120330;

        public static final int normalWebExternalStyle=0x7f120331;
    }

    public static final class styleable {
        private styleable(){}

        public static final int[] CustomPasswordInputBox={
        R.attr.boomEditTextColor, R.attr.editBoxGap, R.attr.editBoxWindow, R.attr.editBoxWindowChecked, R.attr.editBoxWindowInputted, R.attr.editLength, R.attr.minGapWidth, R.attr.showEditBoxWindow};

        public static final int CustomPasswordInputBox_boomEditTextColor=0;

        public static final int CustomPasswordInputBox_editBoxGap=1;

        public static final int CustomPasswordInputBox_editBoxWindow=2;

        public static final int CustomPasswordInputBox_editBoxWindowChecked=3;

        public static final int CustomPasswordInputBox_editBoxWindowInputted=4;

        public static final int CustomPasswordInputBox_editLength=5;

        public static final int CustomPasswordInputBox_minGapWidth=6;

        public static final int CustomPasswordInputBox_showEditBoxWindow=7;

        public static final int[] webExternalLinkStyle={
        R.attr.webTitleBackground, R.attr.webTitleMarginTop};

        public static final int webExternalLinkStyle_webTitleBackground=0;

        public static final int webExternalLinkStyle_webTitleMarginTop=1;
    }
}
