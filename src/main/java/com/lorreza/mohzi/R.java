package com.lorreza.mohzi;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060036;

    public static int iconBackground = 0x7f06007e;

    public static int splashscreen_background = 0x7f0603c9;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_images_makinggrain = 0x7f080077;

    public static int assets_images_makingnoise = 0x7f080078;

    public static int assets_images_splashicon110 = 0x7f080079;

    public static int assets_marks_amap = 0x7f08007a;

    public static int assets_marks_antigravity = 0x7f08007b;

    public static int assets_marks_kuaidi100 = 0x7f08007c;

    public static int assets_marks_qcc = 0x7f08007d;

    public static int assets_marks_tencentdocs = 0x7f08007e;

    public static int assets_marks_tianyancha = 0x7f08007f;

    public static int assets_marks_uuremote = 0x7f080080;

    public static int assets_marks_workbuddy = 0x7f080081;

    public static int ic_launcher_background = 0x7f08010b;

    public static int node_modules_exporouter_assets_arrow_down = 0x7f0801a2;

    public static int node_modules_exporouter_assets_arrow_right = 0x7f0801a3;

    public static int node_modules_exporouter_assets_checkmark = 0x7f0801a4;

    public static int node_modules_exporouter_assets_error = 0x7f0801a5;

    public static int node_modules_exporouter_assets_file = 0x7f0801a6;

    public static int node_modules_exporouter_assets_forward = 0x7f0801a7;

    public static int node_modules_exporouter_assets_pkg = 0x7f0801a8;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f0801a9;

    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f0801aa;

    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f0801ab;

    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801ac;

    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801ad;

    public static int node_modules_exporouter_assets_sitemap = 0x7f0801ae;

    public static int node_modules_exporouter_assets_unmatched = 0x7f0801af;

    public static int rn_edit_text_material = 0x7f0801c1;

    public static int splashscreen_logo = 0x7f0801c9;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004a;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;

    public static int ic_launcher_background = 0x7f100001;

    public static int ic_launcher_foreground = 0x7f100002;

    public static int ic_launcher_monochrome = 0x7f100003;

    public static int ic_launcher_round = 0x7f100004;
  }

  public static final class raw {
    private raw() {}

    public static int _plugins_asana_mark = 0x7f120000;

    public static int _plugins_atlassian_mark = 0x7f120001;

    public static int _plugins_box_mark = 0x7f120002;

    public static int _plugins_clickup_mark = 0x7f120003;

    public static int _plugins_connector_mark = 0x7f120004;

    public static int _plugins_connector_markdark = 0x7f120005;

    public static int _plugins_dataanalysis_mark = 0x7f120006;

    public static int _plugins_dataanalysis_markdark = 0x7f120007;

    public static int _plugins_database_mark = 0x7f120008;

    public static int _plugins_database_markdark = 0x7f120009;

    public static int _plugins_dida365_mark = 0x7f12000a;

    public static int _plugins_dingchat_mark = 0x7f12000b;

    public static int _plugins_dingtalk_mark = 0x7f12000c;

    public static int _plugins_discord_mark = 0x7f12000d;

    public static int _plugins_feishu_mark = 0x7f12000e;

    public static int _plugins_feishu_markdark = 0x7f12000f;

    public static int _plugins_github_mark = 0x7f120010;

    public static int _plugins_github_markdark = 0x7f120011;

    public static int _plugins_hubspot_mark = 0x7f120012;

    public static int _plugins_knowledge_mark = 0x7f120013;

    public static int _plugins_line_mark = 0x7f120014;

    public static int _plugins_linear_mark = 0x7f120015;

    public static int _plugins_luopan_mark = 0x7f120016;

    public static int _plugins_mail_mark = 0x7f120017;

    public static int _plugins_makefile_mark = 0x7f120018;

    public static int _plugins_monday_mark = 0x7f120019;

    public static int _plugins_notion_mark = 0x7f12001a;

    public static int _plugins_notion_markdark = 0x7f12001b;

    public static int _plugins_povb_mark = 0x7f12001c;

    public static int _plugins_povb_markdark = 0x7f12001d;

    public static int _plugins_queryk3_mark = 0x7f12001e;

    public static int _plugins_queryk3_markdark = 0x7f12001f;

    public static int _plugins_queryqianwei_mark = 0x7f120020;

    public static int _plugins_queryvb_mark = 0x7f120021;

    public static int _plugins_queryvb_markdark = 0x7f120022;

    public static int _plugins_slack_mark = 0x7f120023;

    public static int _plugins_telegram_mark = 0x7f120024;

    public static int _plugins_ticktick_mark = 0x7f120025;

    public static int _plugins_web_mark = 0x7f120026;

    public static int _plugins_web_markdark = 0x7f120027;

    public static int _plugins_webdav_mark = 0x7f120028;

    public static int _plugins_webdav_markdark = 0x7f120029;

    public static int _plugins_wechat_mark = 0x7f12002a;

    public static int _plugins_wecom_mark = 0x7f12002b;

    public static int _plugins_wecom_markdark = 0x7f12002c;

    public static int _plugins_whatsapp_mark = 0x7f12002d;

    public static int _plugins_zapier_mark = 0x7f12002e;

    public static int _plugins_ziwei_mark = 0x7f12002f;

    public static int assets_plush_01256 = 0x7f120030;

    public static int assets_plush_01640 = 0x7f120031;

    public static int assets_plush_03256 = 0x7f120032;

    public static int assets_plush_03640 = 0x7f120033;

    public static int assets_plush_04256 = 0x7f120034;

    public static int assets_plush_04640 = 0x7f120035;

    public static int assets_plush_06256 = 0x7f120036;

    public static int assets_plush_06640 = 0x7f120037;

    public static int assets_plush_07256 = 0x7f120038;

    public static int assets_plush_07640 = 0x7f120039;

    public static int assets_plush_08256 = 0x7f12003a;

    public static int assets_plush_08640 = 0x7f12003b;

    public static int assets_plush_09256 = 0x7f12003c;

    public static int assets_plush_09640 = 0x7f12003d;

    public static int assets_plush_10256 = 0x7f12003e;

    public static int assets_plush_10640 = 0x7f12003f;

    public static int assets_plush_11256 = 0x7f120040;

    public static int assets_plush_11640 = 0x7f120041;

    public static int assets_plush_12256 = 0x7f120042;

    public static int assets_plush_12640 = 0x7f120043;

    public static int isrg_root_x1 = 0x7f120045;

    public static int isrg_root_x2 = 0x7f120046;

    public static int isrg_root_ye = 0x7f120047;

    public static int isrg_root_yr = 0x7f120048;

    public static int keep = 0x7f120049;

    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f12004a;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;

    public static int expo_runtime_version = 0x7f1300bb;

    public static int expo_splash_screen_resize_mode = 0x7f1300bc;

    public static int expo_system_ui_user_interface_style = 0x7f1300bd;

    public static int react_native_dev_server_ip = 0x7f1301aa;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;

    public static int Theme_App_SplashScreen = 0x7f14028b;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f160009;
  }
}
