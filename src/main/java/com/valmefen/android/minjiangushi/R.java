package com.valmefen.android.minjiangushi;

public final class R {
    public static final class array {
        public static final int DefaultPlayLists=0x7f040002;
        public static final int HttpServerText=0x7f040003;
        public static final int HttpServerValue=0x7f040004;
        public static final int PlayMode=0x7f040000;
        public static final int SleepModeText=0x7f040001;
    }
    public static final class attr {
    }
    public static final class color {
        /** 主框架背景颜色
         */
        public static final int bgcolor=0x7f050000;
        /**
         * 主框架亮背景颜色
         */
        public static final int bgcolor_gray=0x7f050001;
        /**
         * 主框架白背景颜色
         */
        public static final int bgcolor_while=0x7f050002;
        /**
         * 字体白1
         */
        public static final int font_white1=0x7f050003;
        /**
         * 字体白2
         */
        public static final int font_white2=0x7f050004;
        /**
         * 字体白3
         */
        public static final int font_white3=0x7f050005;
        /**
         * 字体白4
         */
        public static final int font_white4=0x7f050006;
        /**
         * 字体灰色
         */
        public static final int font_gray=0x7f050007;
        /**
         * 字体灰黑
         */
        public static final int font_grayblack=0x7f050008;
        /**
         * 字体黑色
         */
        public static final int font_black=0x7f050009;
        /**
         * 字体红色
         */
        public static final int font_red=0x7f05000a;
        /**
         * 字体黄色
         */
        public static final int font_yellow=0x7f05000b;
        /**
         * 项背景
         */
        public static final int bg_item=0x7f05000c;
        /**
         * 项背景，高亮
         */
        public static final int bg_item_lighhight=0x7f05000d;
        /**
         * 列表线颜色
         */
        public static final int list_divider=0x7f05000e;
        /**
         * 列表项背景-方案1
         */
        public static final int list_item_bg=0x7f05000f;
        /**
         * 列表项背景
         */
        public static final int list_item_lightbg=0x7f050010;
        /**
         * 列表项表背景-方案2，正在播放
         */
        public static final int list_item_playingbg=0x7f050011;
        /**
         * 列表项-标题-一般
         */
        public static final int list_item_title_general=0x7f050012;
        /**
         * 列表项-标题-亮背景
         */
        public static final int list_item_title_light=0x7f050014;
        /**
         * 列表项-时间-一般
         */
        public static final int list_item_durable_general=0x7f050013;
        /**
         * 列表项时间-亮背景
         */
        public static final int list_item_durable_light=0x7f050015;
    }
    public static final class drawable {
        public static final int bg_catetory_item=0x7f020000;
        public static final int bg_list=0x7f020001;
        public static final int bg_list1=0x7f020002;
        public static final int bg_list_divider=0x7f020003;
        public static final int bg_list_item=0x7f020004;
        public static final int bg_minico=0x7f020005;
        public static final int bg_panel=0x7f020006;
        public static final int bg_sleepdialog=0x7f020007;
        public static final int bg_text_0=0x7f020008;
        public static final int bg_text_1=0x7f020009;
        public static final int bg_welcome=0x7f02000a;
        public static final int bglistdivider=0x7f02000b;
        public static final int bgminico=0x7f02000c;
        public static final int btn_addto_dl_0=0x7f02000d;
        public static final int btn_back=0x7f02000e;
        public static final int btn_back_0=0x7f02000f;
        public static final int btn_back_1=0x7f020010;
        public static final int btn_cancel=0x7f020011;
        public static final int btn_cancel_0=0x7f020012;
        public static final int btn_cancel_1=0x7f020013;
        public static final int btn_cancel_dl_0=0x7f020014;
        public static final int btn_check_0=0x7f020015;
        public static final int btn_check_1=0x7f020016;
        public static final int btn_download=0x7f020017;
        public static final int btn_had_dl_0=0x7f020018;
        public static final int btn_love=0x7f020019;
        public static final int btn_love_0=0x7f02001a;
        public static final int btn_love_1=0x7f02001b;
        public static final int btn_next=0x7f02001c;
        public static final int btn_next_0=0x7f02001d;
        public static final int btn_next_1=0x7f02001e;
        public static final int btn_ok=0x7f02001f;
        public static final int btn_ok_0=0x7f020020;
        public static final int btn_ok_1=0x7f020021;
        public static final int btn_pause=0x7f020022;
        public static final int btn_pause_0=0x7f020023;
        public static final int btn_pause_1=0x7f020024;
        public static final int btn_play=0x7f020025;
        public static final int btn_play_0=0x7f020026;
        public static final int btn_play_1=0x7f020027;
        public static final int btn_prev=0x7f020028;
        public static final int btn_prev_0=0x7f020029;
        public static final int btn_prev_1=0x7f02002a;
        public static final int btn_radio_0=0x7f02002b;
        public static final int btn_radio_1=0x7f02002c;
        public static final int btn_search=0x7f02002d;
        public static final int btn_search_0=0x7f02002e;
        public static final int btn_search_1=0x7f02002f;
        public static final int btn_sleep=0x7f020030;
        public static final int btn_sleep_0=0x7f020031;
        public static final int btn_sleep_1=0x7f020032;
        public static final int btn_unlove=0x7f020033;
        public static final int btn_wait_dl_0=0x7f020034;
        public static final int chk_good=0x7f020035;
        public static final int ic_launcher=0x7f020036;
        public static final int icon_app1=0x7f020037;
        public static final int icon_bird=0x7f020038;
        public static final int icon_category1=0x7f020039;
        public static final int icon_music=0x7f02003a;
        public static final int icon_seekbar_thumb=0x7f02003b;
        public static final int logo_baobaogushi=0x7f02003c;
        public static final int myseekbar=0x7f02003d;
        public static final int rdo_good=0x7f02003e;
        public static final int speed0=0x7f02003f;
        public static final int speed1=0x7f020040;
        public static final int speed2=0x7f020041;
        public static final int speed3=0x7f020042;
        public static final int speed4=0x7f020043;
        public static final int speed5=0x7f020044;
        public static final int speed6=0x7f020045;
        public static final int speed7=0x7f020046;
        public static final int speed8=0x7f020047;
        public static final int speed9=0x7f020048;
        public static final int stat_notify=0x7f020049;
        public static final int tab_category=0x7f02004a;
        public static final int tab_category_0=0x7f02004b;
        public static final int tab_category_1=0x7f02004c;
        public static final int tab_favorite=0x7f02004d;
        public static final int tab_favorite_0=0x7f02004e;
        public static final int tab_favorite_1=0x7f02004f;
        public static final int tab_play=0x7f020050;
        public static final int tab_play_0=0x7f020051;
        public static final int tab_play_1=0x7f020052;
        public static final int tab_setting=0x7f020053;
        public static final int tab_setting_0=0x7f020054;
        public static final int tab_setting_1=0x7f020055;
        public static final int txt_good=0x7f020056;
    }
    public static final class id {
        public static final int LinearLayout01=0x7f080044;
        public static final int LinearLayout011=0x7f080040;
        public static final int LinearLayout02=0x7f080056;
        public static final int LinearLayout03=0x7f08004d;
        public static final int LinearLayout04=0x7f080069;
        public static final int LinearLayout05=0x7f080048;
        public static final int LinearLayout06=0x7f080068;
        public static final int LinearLayout07=0x7f08005b;
        public static final int LinearLayout08=0x7f08005d;
        public static final int LinearLayout10=0x7f080064;
        public static final int LinearLayout11=0x7f08004c;
        public static final int SeekBar01=0x7f080034;
        public static final int TextView01=0x7f080045;
        public static final int TextView011=0x7f080041;
        public static final int TextView02=0x7f080055;
        public static final int TextView03=0x7f080057;
        public static final int TextView04=0x7f08005c;
        public static final int TextView05=0x7f080060;
        public static final int TextView06=0x7f080062;
        public static final int TextView07=0x7f08006a;
        public static final int TextView08=0x7f08005f;
        public static final int TextView09=0x7f080066;
        public static final int TextView10=0x7f080067;
        public static final int TextView11=0x7f08006c;
        public static final int TextView12=0x7f08004b;
        public static final int TextView13=0x7f08004a;
        public static final int adsMogoView=0x7f080029;
        public static final int btnBack=0x7f080006;
        public static final int btnBird=0x7f08002f;
        public static final int btnCancel=0x7f08001a;
        public static final int btnDone=0x7f08001b;
        public static final int btnDownload=0x7f08001c;
        public static final int btnLove=0x7f080018;
        public static final int btnNext=0x7f08003b;
        public static final int btnPlayAndPause=0x7f080038;
        public static final int btnPrev=0x7f080037;
        public static final int btnSearch=0x7f08002d;
        public static final int btnSleep=0x7f080036;
        public static final int chkAutoPlay=0x7f080054;
        public static final int chkDebug=0x7f08006b;
        public static final int chkOffLine=0x7f080046;
        public static final int editText1=0x7f08002b;
        public static final int frameLayout1=0x7f080001;
        public static final int gridView1=0x7f08002e;
        public static final int imageView1=0x7f080003;
        public static final int imageView2=0x7f08000b;
        public static final int imgIcon=0x7f080016;
        public static final int imgMusic=0x7f08001f;
        public static final int imgSpeed=0x7f080022;
        public static final int labAuthor=0x7f080020;
        public static final int labDurable=0x7f080033;
        public static final int labFormat=0x7f080021;
        public static final int labIntro=0x7f080017;
        public static final int labNothing=0x7f080030;
        public static final int labPlayedTime=0x7f080032;
        public static final int labSize=0x7f080023;
        public static final int labTitle=0x7f080007;
        public static final int labVersion=0x7f080063;
        public static final int labVersionName=0x7f080000;
        public static final int labdurable=0x7f08001d;
        public static final int linearLayout1=0x7f080002;
        public static final int linearLayout12=0x7f08003d;
        public static final int linearLayout2=0x7f080004;
        public static final int linearLayout3=0x7f080008;
        public static final int linearLayout4=0x7f08002a;
        public static final int linearLayout44=0x7f08003e;
        public static final int linearLayout5=0x7f080035;
        public static final int linearLayout6=0x7f08000a;
        public static final int linearLayout7=0x7f080039;
        public static final int linearLayout8=0x7f080031;
        public static final int linearLayout9=0x7f08004e;
        public static final int linearLayout_ad=0x7f08003f;
        public static final int listView1=0x7f080009;
        public static final int main_radio=0x7f080024;
        public static final int pnlAbout=0x7f080065;
        public static final int pnlClearCache=0x7f080049;
        public static final int pnlLayout=0x7f08001e;
        public static final int pnlShare=0x7f08005e;
        public static final int pnlVersion=0x7f080061;
        public static final int proWaitBuffer=0x7f08003a;
        public static final int prsDownload=0x7f080019;
        public static final int radio_category=0x7f080026;
        public static final int radio_favorite=0x7f080027;
        public static final int radio_playing=0x7f080025;
        public static final int radio_setting=0x7f080028;
        public static final int rdo0=0x7f080015;
        public static final int rdo15=0x7f08000e;
        public static final int rdo30=0x7f08000f;
        public static final int rdo45=0x7f080011;
        public static final int rdo60=0x7f080012;
        public static final int rdo90=0x7f080014;
        public static final int rdoChinaNet=0x7f080051;
        public static final int rdoGroup1=0x7f08000d;
        public static final int rdoGroup2=0x7f080010;
        public static final int rdoGroup3=0x7f080013;
        public static final int rdoMainServer=0x7f080050;
        public static final int rdoPlayModes=0x7f080058;
        public static final int rdoRandom=0x7f08005a;
        public static final int rdoSequence=0x7f080059;
        public static final int rdoServers=0x7f08004f;
        public static final int rdoUnicom=0x7f080052;
        public static final int relativeLayout1=0x7f080005;
        public static final int scrollView1=0x7f08003c;
        public static final int textView1=0x7f08000c;
        public static final int textView2=0x7f080043;
        public static final int textView3=0x7f080053;
        public static final int textView4=0x7f080047;
        public static final int textView44=0x7f080042;
        public static final int txtKeyword=0x7f08002c;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int apps_union=0x7f030001;
        public static final int dlg_sleep=0x7f030002;
        public static final int item_app=0x7f030003;
        public static final int item_category=0x7f030004;
        public static final int item_favorite=0x7f030005;
        public static final int item_playing=0x7f030006;
        public static final int item_search=0x7f030007;
        public static final int maintabs=0x7f030008;
        public static final int tabcategory=0x7f030009;
        public static final int tabfavorite=0x7f03000a;
        public static final int tabplaying=0x7f03000b;
        public static final int tabsetting=0x7f03000c;
        public static final int welcome=0x7f03000d;
    }
    public static final class string {
        public static final int Setting_version_foundnew=0x7f060054;
        public static final int Setting_version_update_fail=0x7f060058;
        public static final int Setting_version_update_stop=0x7f060059;
        public static final int Setting_version_updated=0x7f060052;
        public static final int Setting_version_updateing=0x7f060056;
        public static final int Setting_version_updateing_wait=0x7f060057;
        public static final int Setting_version_updatelog=0x7f060055;
        public static final int Setting_version_waitnext=0x7f060053;
        public static final int about_QQ=0x7f060060;
        public static final int about_ad=0x7f06005d;
        public static final int about_adlink=0x7f06005e;
        public static final int about_copyright=0x7f06005c;
        public static final int about_me=0x7f06005b;
        public static final int about_name=0x7f06005a;
        public static final int about_ver=0x7f06005f;
        public static final int alert_cancel_download=0x7f060009;
        public static final int alert_clear_files=0x7f06000b;
        public static final int alert_clear_files_success=0x7f06000c;
        public static final int alert_download_restricted=0x7f06000a;
        public static final int alert_fastigium_nodownload=0x7f06000d;
        public static final int alert_loading=0x7f060006;
        public static final int alert_miss_input=0x7f060011;
        public static final int alert_notfavorite=0x7f060015;
        public static final int alert_proxy_server_started=0x7f060017;
        public static final int alert_proxy_server_stoped=0x7f060018;
        public static final int alert_quit=0x7f060010;
        public static final int alert_save_fail=0x7f060008;
        public static final int alert_save_success=0x7f060007;
        public static final int alert_start_sleepmode=0x7f060013;
        public static final int alert_stop_sleepmode=0x7f060014;
        public static final int alert_title=0x7f06000f;
        public static final int alert_wait=0x7f060002;
        public static final int alert_waitForDownload=0x7f060005;
        public static final int alert_waitForRead=0x7f060004;
        public static final int alert_waitForSave=0x7f060003;
        public static final int app_name=0x7f060001;
        public static final int btn_back=0x7f06001f;
        public static final int btn_background=0x7f06002a;
        public static final int btn_cancel=0x7f06001c;
        public static final int btn_cancelall=0x7f060024;
        public static final int btn_checkall=0x7f060023;
        public static final int btn_delete=0x7f06002c;
        public static final int btn_edit=0x7f060022;
        public static final int btn_finish=0x7f060020;
        public static final int btn_ignore=0x7f060026;
        public static final int btn_next=0x7f060019;
        public static final int btn_no=0x7f06001e;
        public static final int btn_ok=0x7f06001b;
        public static final int btn_previous=0x7f06001a;
        public static final int btn_refresh=0x7f06002b;
        public static final int btn_search=0x7f060027;
        public static final int btn_search1=0x7f060028;
        public static final int btn_stop=0x7f060029;
        public static final int btn_submit=0x7f060021;
        public static final int btn_updatenow=0x7f060025;
        public static final int btn_yes=0x7f06001d;
        public static final int error_ActionErr=0x7f060035;
        public static final int error_HttpProxyErr=0x7f06003b;
        public static final int error_HttpProxy_StartErr=0x7f06003c;
        public static final int error_IOError=0x7f060038;
        public static final int error_NetWorkErr=0x7f060032;
        public static final int error_ParameterErr=0x7f060036;
        public static final int error_SDCardInvalid=0x7f060037;
        public static final int error_SDCardInvalidWhenStartProxy=0x7f06003a;
        public static final int error_ServerErr=0x7f060034;
        public static final int error_Timeout=0x7f060033;
        public static final int error_parsejson_fail=0x7f060039;
        public static final int error_play_fail=0x7f06002d;
        public static final int error_play_fileinvalid=0x7f06002e;
        public static final int error_play_outofrange=0x7f060031;
        public static final int error_play_tofirst=0x7f060030;
        public static final int error_play_tolast=0x7f06002f;
        public static final int hello=0x7f060000;
        public static final int list_is_empty=0x7f060012;
        public static final int menu_title=0x7f06000e;
        public static final int setting_about=0x7f06004e;
        public static final int setting_about_summ=0x7f06004f;
        public static final int setting_autoplay=0x7f060044;
        public static final int setting_autoplay_summ=0x7f060045;
        public static final int setting_basic=0x7f06003d;
        public static final int setting_help=0x7f06004a;
        public static final int setting_httpserver=0x7f06003e;
        public static final int setting_loopmode=0x7f060042;
        public static final int setting_offline=0x7f060046;
        public static final int setting_offline_summ=0x7f060047;
        public static final int setting_pagesize=0x7f06003f;
        public static final int setting_pagesize_summ=0x7f060040;
        public static final int setting_player=0x7f060041;
        public static final int setting_randommode=0x7f060043;
        public static final int setting_shareto=0x7f06004b;
        public static final int setting_shareto_msg=0x7f06004d;
        public static final int setting_shareto_summ=0x7f06004c;
        public static final int setting_version=0x7f060050;
        public static final int setting_version_summ=0x7f060051;
        public static final int setting_wakelock=0x7f060048;
        public static final int setting_wakelock_summ=0x7f060049;
        public static final int tab_category_title=0x7f060016;
    }
    public static final class style {
        public static final int font_shadow_while=0x7f070001;
        public static final int list_item_title=0x7f070004;
        public static final int page_title=0x7f070003;
        public static final int tab_bar_radio=0x7f070002;
        public static final int window=0x7f070000;
    }
}
