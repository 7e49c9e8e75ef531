package app.obroria.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_bg = 0x7f020004;

    public static int vpn_bg = 0x7f020009;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f040006;

    public static int ic_launcher_foreground = 0x7f040007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int accept = 0x7f0a0000;

    public static int add_connection = 0x7f0a0001;

    public static int add_vpn = 0x7f0a0002;

    public static int app_name = 0x7f0a0004;

    public static int back = 0x7f0a0006;

    public static int camera_allow = 0x7f0a000e;

    public static int camera_needed = 0x7f0a000f;

    public static int cancel = 0x7f0a0010;

    public static int connect = 0x7f0a0013;

    public static int connected_time = 0x7f0a0014;

    public static int connecting = 0x7f0a0015;

    public static int continue_label = 0x7f0a0016;

    public static int delete_body = 0x7f0a001a;

    public static int delete_title = 0x7f0a001b;

    public static int disconnect = 0x7f0a001c;

    public static int err_network = 0x7f0a001e;

    public static int menu_delete = 0x7f0a0063;

    public static int menu_more = 0x7f0a0064;

    public static int menu_rename = 0x7f0a0065;

    public static int my_vpns = 0x7f0a0066;

    public static int name_hint = 0x7f0a0067;

    public static int name_note = 0x7f0a0068;

    public static int name_sub = 0x7f0a0069;

    public static int name_title = 0x7f0a006a;

    public static int no_vpn_body = 0x7f0a006c;

    public static int no_vpn_title = 0x7f0a006d;

    public static int paste_code = 0x7f0a006f;

    public static int paste_hint = 0x7f0a0070;

    public static int perm_body = 0x7f0a0071;

    public static int perm_note = 0x7f0a0072;

    public static int perm_title = 0x7f0a0073;

    public static int qr_error_body = 0x7f0a0074;

    public static int qr_error_title = 0x7f0a0075;

    public static int rename_title = 0x7f0a0078;

    public static int retry = 0x7f0a0079;

    public static int save = 0x7f0a007a;

    public static int saving = 0x7f0a007b;

    public static int scan_again = 0x7f0a007c;

    public static int scan_hint = 0x7f0a007d;

    public static int scan_qr = 0x7f0a007e;

    public static int set_always = 0x7f0a0080;

    public static int set_always_sub = 0x7f0a0081;

    public static int set_language = 0x7f0a0082;

    public static int set_language_sub = 0x7f0a0083;

    public static int set_version = 0x7f0a0084;

    public static int settings = 0x7f0a0085;

    public static int status_connected = 0x7f0a008a;

    public static int status_connecting = 0x7f0a008b;

    public static int status_failed = 0x7f0a008c;

    public static int status_off = 0x7f0a008d;
  }

  public static final class style {
    private style() {}

    public static int Theme_ObroriaVpn = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;

    public static int locales_config = 0x7f0d0001;
  }
}
