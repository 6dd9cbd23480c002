package dk.dravoto.deltasync;

public final class R {

  private R() {
  }

  public static final class color {
    public static int brand_blue = 2131099682;
    public static int brand_gold = 2131099683;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230869;
    public static int ic_launcher_foreground = 2131230870;

    private drawable() {
    }
  }

  public static final class id {
    public static int autoSyncCard = 2131296337;
    public static int autoSyncIntervalRow = 2131296338;
    public static int autoSyncSwitch = 2131296339;
    public static int backupsButton = 2131296340;
    public static int createDatabaseButton = 2131296376;
    public static int createDatabaseButtonPrimary = 2131296377;
    public static int createDatabaseHint = 2131296378;
    public static int databaseRadios = 2131296382;
    public static int deviceFingerprintText = 2131296394;
    public static int deviceNameInput = 2131296395;
    public static int enrollButton = 2131296420;
    public static int enrollError = 2131296421;
    public static int enrollProgress = 2131296422;
    public static int enrollScanButton = 2131296423;
    public static int enrollSubmitButton = 2131296424;
    public static int lastSyncText = 2131296479;
    public static int listDatabasesButton = 2131296487;
    public static int memberList = 2131296515;
    public static int pickFileButton = 2131296593;
    public static int pickedFileText = 2131296594;
    public static int saveConfigButton = 2131296612;
    public static int serverRequiredCard = 2131296636;
    public static int serverUrlInput = 2131296637;
    public static int serverUrlLayout = 2131296638;
    public static int setupButton = 2131296639;
    public static int setupError = 2131296640;
    public static int setupProgress = 2131296641;
    public static int shareActionButton = 2131296642;
    public static int shareButton = 2131296643;
    public static int shareError = 2131296644;
    public static int shareProgress = 2131296645;
    public static int statusLabel = 2131296674;
    public static int statusText = 2131296675;
    public static int syncNowButton = 2131296680;
    public static int syncProgressBar = 2131296681;
    public static int syncProgressText = 2131296682;
    public static int tokenInput = 2131296718;
    public static int unenrollButton = 2131296734;
    public static int usernameInput = 2131296739;
    public static int versionText = 2131296740;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_enroll = 2131492892;
    public static int activity_main = 2131492893;
    public static int activity_setup = 2131492894;
    public static int activity_share = 2131492895;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623937;

    private mipmap() {
    }
  }

  public static final class string {
    public static int action_backups = 2131820571;
    public static int action_enroll_device = 2131820572;
    public static int action_setup_database = 2131820573;
    public static int action_share_database = 2131820574;
    public static int action_sync_now = 2131820575;
    public static int action_unenroll = 2131820576;
    public static int app_name = 2131820578;
    public static int auto_sync_disabled = 2131820581;
    public static int auto_sync_interval_dialog_title = 2131820582;
    public static int auto_sync_interval_option = 2131820583;
    public static int auto_sync_interval_row = 2131820584;
    public static int auto_sync_note = 2131820585;
    public static int auto_sync_switch = 2131820586;
    public static int auto_sync_wrong_password = 2131820587;
    public static int background_sync_enabled = 2131820588;
    public static int backup_save_failed = 2131820589;
    public static int backup_saved_message = 2131820590;
    public static int backup_saved_title = 2131820591;
    public static int backups_title = 2131820592;
    public static int biometric_subtitle = 2131820593;
    public static int biometric_title = 2131820594;
    public static int device_fingerprint_format = 2131820615;
    public static int enroll_action = 2131820616;
    public static int enroll_action_scan = 2131820617;
    public static int enroll_description = 2131820618;
    public static int enroll_error_camera_denied = 2131820619;
    public static int enroll_error_generic_format = 2131820620;
    public static int enroll_error_required_fields = 2131820621;
    public static int enroll_error_server_format = 2131820622;
    public static int enroll_error_url_scheme = 2131820623;
    public static int enroll_label_device_name = 2131820624;
    public static int enroll_label_server_url = 2131820625;
    public static int enroll_label_token = 2131820626;
    public static int enroll_or_enter_manually = 2131820627;
    public static int enroll_scan_filled = 2131820628;
    public static int enroll_scan_invalid = 2131820629;
    public static int enroll_scan_prompt = 2131820630;
    public static int enroll_title = 2131820631;
    public static int enroll_warning_cleartext = 2131820632;
    public static int last_sync_format = 2131820651;
    public static int last_sync_just_now = 2131820652;
    public static int last_sync_never = 2131820653;
    public static int remember_not_confirmed = 2131820768;
    public static int server_required_label = 2131820773;
    public static int server_required_note = 2131820774;
    public static int setup_action_create_another = 2131820775;
    public static int setup_action_create_database = 2131820776;
    public static int setup_action_list_databases = 2131820777;
    public static int setup_action_pick_file = 2131820778;
    public static int setup_action_save = 2131820779;
    public static int setup_create_hint = 2131820780;
    public static int setup_created_format = 2131820781;
    public static int setup_database_radio_format = 2131820782;
    public static int setup_description = 2131820783;
    public static int setup_dialog_create_hint = 2131820784;
    public static int setup_dialog_create_ok = 2131820785;
    public static int setup_dialog_create_title = 2131820786;
    public static int setup_error_no_databases = 2131820787;
    public static int setup_error_not_enrolled = 2131820788;
    public static int setup_error_server_format = 2131820789;
    public static int setup_step_match_database = 2131820790;
    public static int setup_step_pick_file = 2131820791;
    public static int setup_title = 2131820792;
    public static int share_action = 2131820793;
    public static int share_add_label = 2131820794;
    public static int share_description = 2131820795;
    public static int share_error_format = 2131820796;
    public static int share_key_changed = 2131820797;
    public static int share_key_compared = 2131820798;
    public static int share_key_device = 2131820799;
    public static int share_key_new = 2131820800;
    public static int share_key_title = 2131820801;
    public static int share_member_line = 2131820802;
    public static int share_member_line_named = 2131820803;
    public static int share_members_label = 2131820804;
    public static int share_no_members = 2131820805;
    public static int share_not_owner = 2131820806;
    public static int share_password_message = 2131820807;
    public static int share_password_title = 2131820808;
    public static int share_remove = 2131820809;
    public static int share_remove_confirm = 2131820810;
    public static int share_remove_title = 2131820811;
    public static int share_removed = 2131820812;
    public static int share_shared_with = 2131820813;
    public static int share_title = 2131820814;
    public static int share_username_hint = 2131820815;
    public static int share_username_required = 2131820816;
    public static int status_enrolled_no_db_format = 2131820820;
    public static int status_label = 2131820821;
    public static int status_not_enrolled = 2131820822;
    public static int status_ready_format = 2131820823;
    public static int sync_dialog_action = 2131820824;
    public static int sync_dialog_hint = 2131820825;
    public static int sync_dialog_message = 2131820826;
    public static int sync_dialog_title = 2131820827;
    public static int sync_progress_finishing = 2131820828;
    public static int sync_progress_opening = 2131820829;
    public static int sync_progress_pulling = 2131820830;
    public static int sync_progress_pushing = 2131820831;
    public static int sync_progress_saving = 2131820832;
    public static int sync_progress_starting = 2131820833;
    public static int sync_result_failed_title = 2131820834;
    public static int sync_result_format = 2131820835;
    public static int sync_result_ok_title = 2131820836;
    public static int unenroll_confirm_action = 2131820837;
    public static int unenroll_confirm_message = 2131820838;
    public static int unenroll_confirm_title = 2131820839;
    public static int version_footer = 2131820840;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_DeltaSync = 2131886625;

    private style() {
    }
  }

  public static final class xml {
    public static int data_extraction_rules = 2132017152;
    public static int locales_config = 2132017153;
    public static int network_security_config = 2132017154;

    private xml() {
    }
  }
}
