package fun.elvodor.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int elvodor_accent = 0x7f05001b;

    public static int elvodor_chrome = 0x7f05001c;

    public static int ic_launcher_background = 0x7f05003a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_player_back10 = 0x7f07005f;

    public static int ic_player_forward10 = 0x7f070060;

    public static int ic_player_next = 0x7f070061;

    public static int ic_player_pause = 0x7f070062;

    public static int ic_player_play = 0x7f070063;

    public static int ic_stat_elvodor = 0x7f070064;

    public static int ic_stat_download = 0x7f070065;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_foreground = 0x7f0c0001;

    public static int ic_launcher_monochrome = 0x7f0c0002;

    public static int ic_launcher_round = 0x7f0c0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int custom_url_scheme = 0x7f0d0024;

    public static int floor_body = 0x7f0d0025;

    public static int floor_body_huawei = 0x7f0d0026;

    public static int floor_title = 0x7f0d0027;

    public static int floor_update = 0x7f0d0028;

    public static int floor_update_huawei = 0x7f0d0029;

    public static int package_name = 0x7f0d002b;

    public static int player_back10 = 0x7f0d002c;

    public static int player_channel = 0x7f0d002d;

    public static int player_channel_about = 0x7f0d002e;

    public static int player_forward10 = 0x7f0d002f;

    public static int player_next = 0x7f0d0030;

    public static int player_pause = 0x7f0d0031;

    public static int player_play = 0x7f0d0032;

    public static int title_activity_main = 0x7f0d0035;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0e0005;

    public static int AppTheme_NoActionBar = 0x7f0e0006;

    public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
  }

  public static final class xml {
    private xml() {}

    public static int config = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;
  }
}
