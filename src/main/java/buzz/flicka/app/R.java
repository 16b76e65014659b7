package buzz.flicka.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 0x7f030000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06004f;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f08004f;

    public static int flicka_highres_logo = 0x7f0800be;

    public static int flicka_mark = 0x7f0800bf;

    public static int ic_flicka_logo = 0x7f0800c8;

    public static int ic_flicka_logo_notif = 0x7f0800c9;

    public static int ic_notification_download = 0x7f0800ca;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_foreground = 0x7f0e0001;

    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class raw {
    private raw() {}

    public static int payment_failure = 0x7f100002;

    public static int payment_success = 0x7f100003;

    public static int payment_waiting = 0x7f100004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11001e;

    public static int default_web_client_id = 0x7f11003e;

    public static int firebase_database_url = 0x7f110089;

    public static int gcm_defaultSenderId = 0x7f11008a;

    public static int google_api_key = 0x7f11008b;

    public static int google_app_id = 0x7f11008c;

    public static int google_crash_reporting_api_key = 0x7f11008d;

    public static int google_storage_bucket = 0x7f11008e;

    public static int project_id = 0x7f1100db;

    public static int referral_account_entry = 0x7f1100de;

    public static int referral_code_hint = 0x7f1100df;

    public static int referral_error_invalid = 0x7f1100e0;

    public static int referral_error_not_new = 0x7f1100e1;

    public static int referral_error_own = 0x7f1100e2;

    public static int referral_error_rate_limited = 0x7f1100e3;

    public static int referral_prompt_apply = 0x7f1100e4;

    public static int referral_prompt_body = 0x7f1100e5;

    public static int referral_prompt_bonus = 0x7f1100e6;

    public static int referral_prompt_skip = 0x7f1100e7;

    public static int referral_prompt_title = 0x7f1100e8;

    public static int referral_share_message = 0x7f1100e9;

    public static int referral_success = 0x7f1100ea;

    public static int referral_valid_from = 0x7f1100eb;
  }

  public static final class style {
    private style() {}

    public static int Theme_Flicka = 0x7f12013f;

    public static int Theme_Flicka_Starting = 0x7f120140;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f140000;

    public static int network_security_config = 0x7f140003;
  }
}
