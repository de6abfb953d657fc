package uz.siptell.moizvonki;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 2131034112;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat = 2130837535;

    public static int ic_nav_dial = 2130837513;

    public static int ic_nav_chat = 2130837512;

    public static int ic_nav_calls = 2130837511;

    public static int ic_nav_leads = 2130837514;

    public static int ic_nav_settings = 2130837515;

    public static int ic_back = 2130837504;

    public static int ic_refresh = 2130837521;

    public static int ic_chevron = 2130837505;

    public static int ic_dir_in = 2130837507;

    public static int ic_dir_out = 2130837509;

    public static int ic_dir_internal = 2130837508;

    public static int ic_open = 2130837519;

    public static int ic_nav_today = 2130837517;

    public static int ic_nav_status = 2130837516;

    public static int ic_set_person = 2130837531;

    public static int ic_set_shield = 2130837532;

    public static int ic_set_mic = 2130837529;

    public static int ic_set_upload = 2130837533;

    public static int ic_set_bell = 2130837523;

    public static int ic_set_moon = 2130837530;

    public static int ic_set_battery = 2130837522;

    public static int ic_set_folder = 2130837525;

    public static int ic_set_block = 2130837524;

    public static int ic_set_info = 2130837527;

    public static int ic_set_help = 2130837526;

    public static int ic_set_logout = 2130837528;

    public static int ic_stage = 2130837534;

    public static int ic_note = 2130837518;

    public static int ic_record = 2130837520;

    public static int ic_task = 2130837536;

    public static int ic_contacts = 2130837506;

    public static int ic_history = 2130837510;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130771968;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2130903040;

    public static int ic_launcher_foreground = 2130903042;

    public static int ic_launcher_background = 2130903041;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 2130968576;
  }

  public static final class style {
    private style() {}

    public static int SiptellThemeDark = 2131099649;

    public static int SiptellTheme = 2131099648;
  }
}
