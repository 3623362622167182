package com.example.devicecontrol;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int splash_navy = 0x7f010000;
  }

  public static final class drawable {
    private drawable() {}

    public static int devicepilot_forest_art = 0x7f020000;
    public static int ic_management_notify = 0x7f020001;
    public static int ic_shield = 0x7f020002;
    public static int ic_splash = 0x7f020003;
    public static int splash_background = 0x7f020004;
  }

  public static final class plurals {
    private plurals() {}

    public static int auth_resend_wait = 0x7f030000;
  }

  public static final class string {
    private string() {}

    public static int admin_description = 0x7f040000;
    public static int app_name = 0x7f040001;
    public static int auth_remember_me = 0x7f040002;
    public static int auth_resend_code = 0x7f040003;
    public static int inventory_identifiers_consent = 0x7f040004;
    public static int location_setting_enabled_label = 0x7f040005;
    public static int management_unavailable = 0x7f040006;
    public static int message_character_count = 0x7f040007;
    public static int native_credential_saved_approval = 0x7f040008;
    public static int ownership_consent = 0x7f040009;
    public static int pairing_consent = 0x7f04000a;
    public static int splash_copyright = 0x7f04000b;
    public static int splash_powered_by = 0x7f04000c;
    public static int splash_version = 0x7f04000d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f050000;
    public static int BaseAppTheme = 0x7f050001;
    public static int BaseLaunchTheme = 0x7f050002;
    public static int LaunchTheme = 0x7f050003;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f060000;
    public static int device_admin = 0x7f060001;
    public static int network_security_config = 0x7f060002;
  }
}
