package com.velnevex.app;

/** @noinspection

 all*/
public final class R {
  private R() {}

  public static final class color {
    public static int accent=0x7f050019;

    public static int accept_button=0x7f05001c;

    public static int background=0x7f05001f;

    public static int black=0x7f050024;

    public static int card_background=0x7f050033;

    public static int divider=0x7f05006d;

    public static int order_accepted=0x7f050301;

    public static int order_pending=0x7f050302;

    public static int passenger_tag=0x7f050303;

    public static int price_color=0x7f050304;

    public static int primary=0x7f050305;

    public static int primary_dark=0x7f050306;

    public static int publish_button=0x7f05030f;

    public static int purple_200=0x7f050310;

    public static int purple_500=0x7f050311;

    public static int purple_700=0x7f050312;

    public static int remark_tag=0x7f050313;

    public static int teal_200=0x7f050320;

    public static int teal_700=0x7f050321;

    public static int text_primary=0x7f050322;

    public static int text_secondary=0x7f050323;

    public static int white=0x7f050326;

    private color() {}
  }

  public static final class drawable {
    public static int bg_accept_button=0x7f070079;

    public static int bg_cancel_button=0x7f07007a;

    public static int bg_card=0x7f07007b;

    public static int bg_chat_mine=0x7f07007c;

    public static int bg_chat_other=0x7f07007d;

    public static int bg_dialog=0x7f07007e;

    public static int bg_dialog_title=0x7f07007f;

    public static int bg_dialog_white=0x7f070080;

    public static int bg_order_card=0x7f070081;

    public static int bg_passenger_tag=0x7f070082;

    public static int bg_publish_button=0x7f070083;

    public static int bg_red_dot=0x7f070084;

    public static int bg_remark_tag=0x7f070085;

    public static int bg_unread_dot=0x7f070086;

    public static int bg_voice_button=0x7f070087;

    private drawable() {}
  }

  public static final class id {
    public static int bottomNav=0x7f080060;

    public static int btnAccept=0x7f08006a;

    public static int btnAirportDiscount=0x7f08006b;

    public static int btnBack=0x7f08006c;

    public static int btnBuy100=0x7f08006d;

    public static int btnBuy50=0x7f08006e;

    public static int btnCall=0x7f08006f;

    public static int btnCancel=0x7f080070;

    public static int btnCancelDialog=0x7f080071;

    public static int btnCar5=0x7f080072;

    public static int btnCar6=0x7f080073;

    public static int btnCarHybrid=0x7f080074;

    public static int btnCarOld4=0x7f080075;

    public static int btnChat=0x7f080076;

    public static int btnChatSend=0x7f080077;

    public static int btnClose=0x7f080078;

    public static int btnComplaint=0x7f080079;

    public static int btnComplete=0x7f08007a;

    public static int btnConfirm=0x7f08007b;

    public static int btnContactAdmin=0x7f08007c;

    public static int btnDeleteAccount=0x7f08007d;

    public static int btnDeleteMessage=0x7f08007e;

    public static int btnDialogOk=0x7f08007f;

    public static int btnEPayment=0x7f080080;

    public static int btnGoldPrice=0x7f080081;

    public static int btnLeave=0x7f080082;

    public static int btnLocate=0x7f080083;

    public static int btnLogin=0x7f080084;

    public static int btnLogout=0x7f080085;

    public static int btnPlus1=0x7f080086;

    public static int btnPlus10=0x7f080087;

    public static int btnPlus2=0x7f080088;

    public static int btnPlus5=0x7f080089;

    public static int btnPublish=0x7f08008a;

    public static int btnRecord=0x7f08008b;

    public static int btnRedeemPoints=0x7f08008c;

    public static int btnRefresh=0x7f08008d;

    public static int btnRegister=0x7f08008e;

    public static int btnResetPoints=0x7f08008f;

    public static int btnSave=0x7f080090;

    public static int btnSend=0x7f080091;

    public static int btnSendCodeRegister=0x7f080092;

    public static int btnTabLogin=0x7f080093;

    public static int btnTabRegister=0x7f080094;

    public static int btnTalk=0x7f080095;

    public static int btnVoice=0x7f080096;

    public static int btnVoiceInput=0x7f080097;

    public static int chatUnreadDot=0x7f0800a5;

    public static int emptyView=0x7f0800e7;

    public static int etAlipayAccount=0x7f0800ec;

    public static int etChatInput=0x7f0800ed;

    public static int etConfirmPasswordRegister=0x7f0800ee;

    public static int etContactPhone=0x7f0800ef;

    public static int etDeletePassword=0x7f0800f0;

    public static int etFrom=0x7f0800f1;

    public static int etMessage=0x7f0800f2;

    public static int etNickname=0x7f0800f3;

    public static int etNicknameRegister=0x7f0800f4;

    public static int etPasswordLogin=0x7f0800f5;

    public static int etPasswordRegister=0x7f0800f6;

    public static int etPhone=0x7f0800f7;

    public static int etPhoneLogin=0x7f0800f8;

    public static int etPhoneRegister=0x7f0800f9;

    public static int etTo=0x7f0800fa;

    public static int etVerificationCodeRegister=0x7f0800fb;

    public static int etWechatIdRegister=0x7f0800fc;

    public static int floatingRoot=0x7f08010d;

    public static int layoutAccept=0x7f080136;

    public static int layoutAccepted=0x7f080137;

    public static int layoutContactButtons=0x7f080138;

    public static int layoutDriverLocation=0x7f080139;

    public static int layoutLogin=0x7f08013a;

    public static int layoutMyOrder=0x7f08013b;

    public static int layoutRegister=0x7f08013c;

    public static int layoutTags=0x7f08013d;

    public static int layoutVerificationCodeRegister=0x7f08013e;

    public static int layoutWechatIdRegister=0x7f08013f;

    public static int mapView=0x7f08014a;

    public static int nav_messages=0x7f080186;

    public static int nav_my_orders=0x7f080187;

    public static int nav_publish=0x7f080188;

    public static int nav_settings=0x7f080189;

    public static int orderCard=0x7f0801ad;

    public static int orderContainer=0x7f0801ae;

    public static int registerContainer=0x7f0801c7;

    public static int rvChatMessages=0x7f0801d0;

    public static int rvMessages=0x7f0801d1;

    public static int rvMyOrders=0x7f0801d2;

    public static int rvOrders=0x7f0801d3;

    public static int spinnerCountryCodeLogin=0x7f0801fd;

    public static int spinnerCountryCodeRegister=0x7f0801fe;

    public static int swipeRefresh=0x7f080214;

    public static int tabLayout=0x7f080215;

    public static int tvAcceptedInfo=0x7f080245;

    public static int tvChatTitle=0x7f080246;

    public static int tvContent=0x7f080247;

    public static int tvCurrentPoints=0x7f080248;

    public static int tvDialogDriverLocation=0x7f080249;

    public static int tvDialogDriverName=0x7f08024a;

    public static int tvDialogDriverPhone=0x7f08024b;

    public static int tvDialogDriverPlate=0x7f08024c;

    public static int tvDialogFrom=0x7f08024d;

    public static int tvDialogPassenger=0x7f08024e;

    public static int tvDialogTitle=0x7f08024f;

    public static int tvDialogTo=0x7f080250;

    public static int tvDriverInfo=0x7f080251;

    public static int tvDriverLocation=0x7f080252;

    public static int tvEmpty=0x7f080253;

    public static int tvForgotPassword=0x7f080254;

    public static int tvFrom=0x7f080255;

    public static int tvIcon=0x7f080256;

    public static int tvLastUpdate=0x7f080257;

    public static int tvMessage=0x7f080258;

    public static int tvMyOrderStatus=0x7f080259;

    public static int tvOrderCount=0x7f08025a;

    public static int tvPassenger=0x7f08025b;

    public static int tvPoints=0x7f08025c;

    public static int tvPointsHint=0x7f08025d;

    public static int tvPrice=0x7f08025e;

    public static int tvRemainTime=0x7f08025f;

    public static int tvRemark=0x7f080260;

    public static int tvRoute=0x7f080261;

    public static int tvRouteInfo=0x7f080262;

    public static int tvSelectedPoints=0x7f080263;

    public static int tvTime=0x7f080264;

    public static int tvTitle=0x7f080265;

    public static int tvTo=0x7f080266;

    public static int tvVoiceStatus=0x7f080267;

    public static int tvVoiceTimer=0x7f080268;

    public static int tvVoiceTitle=0x7f080269;

    public static int vUnreadDot=0x7f08026f;

    public static int viewPager=0x7f080271;

    private id() {}
  }

  public static final class layout {
    public static int activity_chat=0x7f0b001c;

    public static int activity_main=0x7f0b001d;

    public static int activity_map=0x7f0b001e;

    public static int activity_voice_room=0x7f0b001f;

    public static int dialog_buy_points=0x7f0b0032;

    public static int dialog_chat=0x7f0b0033;

    public static int dialog_confirm_accept=0x7f0b0034;

    public static int dialog_delete_account=0x7f0b0035;

    public static int dialog_order_accepted=0x7f0b0036;

    public static int dialog_redeem_info=0x7f0b0037;

    public static int floating_order_window=0x7f0b0038;

    public static int fragment_messages=0x7f0b0039;

    public static int fragment_my_orders=0x7f0b003a;

    public static int fragment_order_list=0x7f0b003b;

    public static int fragment_publish_order=0x7f0b003c;

    public static int fragment_register=0x7f0b003d;

    public static int fragment_settings=0x7f0b003e;

    public static int item_chat_message=0x7f0b0041;

    public static int item_floating_order=0x7f0b0042;

    public static int item_message=0x7f0b0043;

    public static int item_order=0x7f0b0044;

    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav=0x7f0d0000;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;

    private mipmap() {}
  }

  public static final class string {
    public static int accept_order=0x7f11001b;

    public static int accepted=0x7f11001c;

    public static int app_name=0x7f110020;

    public static int call_passenger=0x7f11002f;

    public static int completed=0x7f110046;

    public static int confirm_publish=0x7f110047;

    public static int from=0x7f110051;

    public static int gcm_defaultSenderId=0x7f110052;

    public static int google_api_key=0x7f110053;

    public static int google_app_id=0x7f110054;

    public static int google_crash_reporting_api_key=0x7f110055;

    public static int google_storage_bucket=0x7f110056;

    public static int my_accepted=0x7f1100be;

    public static int my_orders=0x7f1100bf;

    public static int my_published=0x7f1100c0;

    public static int nickname=0x7f1100c1;

    public static int no_orders=0x7f1100c2;

    public static int order_list=0x7f1100c3;

    public static int pending=0x7f1100c9;

    public static int phone=0x7f1100ca;

    public static int project_id=0x7f1100cb;

    public static int publish=0x7f1100cc;

    public static int publish_order=0x7f1100cd;

    public static int register=0x7f1100ce;

    public static int remark=0x7f1100cf;

    public static int settings=0x7f1100d4;

    public static int time=0x7f1100d8;

    public static int to=0x7f1100d9;

    private string() {}
  }

  public static final class style {
    public static int Theme_VelneVexApp=0x7f120221;

    private style() {}
  }
}
