package com.cytalix.hub;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}

    public static int ic_notification = 2130968597;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }
  public static final class string {
    private string() {}

    public static int connection_title = 2131361810;
    public static int gcm_defaultSenderId = 2131361812;
    public static int google_api_key = 2131361813;
    public static int google_app_id = 2131361814;
    public static int google_crash_reporting_api_key = 2131361815;
    public static int google_storage_bucket = 2131361816;
    public static int project_id = 2131361817;
    public static int retry = 2131361818;
  }
  public static final class style {
    private style() {}

    public static int HubTheme = 2131427328;
  }
  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131558400;
  }
}
