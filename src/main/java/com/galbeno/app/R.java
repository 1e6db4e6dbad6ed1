package com.galbeno.app;

/**
 * Android resource identifiers.
 */
public final class R {
    private R() {
    }

    /** Drawable resources aggregated by the Android R class. */
    public static final class drawable {
        public static int ic_avaban = 0x7f040015;
        public static int ic_monitor = 0x7f040016;

        private drawable() {
        }
    }

    /** Font resources aggregated by the Android R class. */
    public static final class font {
        /** Vazir Persian font. */
        public static int vazir = 0x7f050000;
        /** Bold Vazir Persian font. */
        public static int vazir_bold = 0x7f050001;
        /** Regular Vazir Persian font. */
        public static int vazir_regular = 0x7f050002;

        private font() {
        }
    }

    /** View identifiers used by runtime alert dialogs. */
    public static final class id {
        public static int audio_boost_input = 0x7f060029;
        /** Multiline description field in the report-preparation dialog. */
        public static int report_description_field = 0x7f06003d;
        public static int sensitive_boost_input = 0x7f060040;
        public static int sensitive_ignore_input = 0x7f060041;
        public static int sensitive_ignore_summary = 0x7f060042;
        public static int sensitive_sensitivity_input = 0x7f060043;
        public static int sensitivity_input = 0x7f060044;
        /** Input in the SMS number dialog. */
        public static int sms_number_input = 0x7f060045;

        private id() {
        }
    }

    /** Raw Android resources aggregated by the Android R class. */
    public static final class raw {
        public static int calibration_aircraft = 0x7f090000;
        public static int calibration_beep = 0x7f090001;
        public static int calibration_helicopter = 0x7f090002;

        private raw() {
        }
    }

    /** String resources aggregated by the Android R class. */
    public static final class string {
        public static int about_control = 0x7f0a0000;
        public static int about_control_title = 0x7f0a0001;
        /** About page product description. */
        public static int about_description = 0x7f0a0002;
        public static int about_features = 0x7f0a0003;
        public static int about_features_title = 0x7f0a0004;
        /** Main heading for the in-app About page. */
        public static int about_title = 0x7f0a0005;
        /** Application version format on the in-app About page. */
        public static int about_version = 0x7f0a0006;
        public static int accuracy = 0x7f0a0007;
        public static int ai_models = 0x7f0a0008;
        public static int alert_location_unavailable = 0x7f0a0009;
        public static int analysis_backlog = 0x7f0a000a;
        public static int analysis_gain = 0x7f0a000b;
        public static int analysis_legacy = 0x7f0a000c;
        public static int analysis_long = 0x7f0a000d;
        public static int analysis_path_metrics = 0x7f0a000e;
        public static int analysis_path_spec = 0x7f0a000f;
        public static int analysis_short = 0x7f0a0010;
        /** Short display name of the application. */
        public static int app_name = 0x7f0a0011;
        public static int app_subtitle = 0x7f0a0012;
        /** Option that opens the operating-system application-settings page. */
        public static int app_system_settings = 0x7f0a0013;
        public static int audio_boost = 0x7f0a0014;
        public static int audio_boost_hint = 0x7f0a0015;
        /** Validation error for the additional audio-gain input. */
        public static int audio_boost_invalid = 0x7f0a0016;
        public static int audio_boost_multiplier = 0x7f0a0017;
        public static int audio_boost_save = 0x7f0a0018;
        public static int audio_boost_saved = 0x7f0a0019;
        public static int audio_boost_value = 0x7f0a001a;
        public static int audio_control_saved = 0x7f0a001b;
        public static int audio_format_error = 0x7f0a001c;
        public static int audio_meter_average = 0x7f0a001d;
        public static int audio_meter_average_hint = 0x7f0a001e;
        public static int audio_meter_collecting = 0x7f0a001f;
        public static int audio_meter_db = 0x7f0a0020;
        public static int audio_meter_medium = 0x7f0a0021;
        public static int audio_meter_near_clip = 0x7f0a0022;
        public static int audio_meter_peak = 0x7f0a0023;
        public static int audio_meter_quiet = 0x7f0a0024;
        public static int audio_meter_scale = 0x7f0a0025;
        public static int audio_meter_strong = 0x7f0a0026;
        public static int audio_meter_unit = 0x7f0a0027;
        public static int audio_meter_very_quiet = 0x7f0a0028;
        public static int audio_meter_waiting = 0x7f0a0029;
        public static int auth_account_exists = 0x7f0a002a;
        public static int auth_autofilled = 0x7f0a002b;
        public static int auth_code = 0x7f0a002c;
        public static int auth_code_sent = 0x7f0a002d;
        public static int auth_development = 0x7f0a002e;
        public static int auth_edit_phone = 0x7f0a002f;
        public static int auth_intro = 0x7f0a0030;
        /** Authentication error when the six-digit code is incorrect or expired. */
        public static int auth_invalid_code = 0x7f0a0031;
        public static int auth_invalid_input = 0x7f0a0032;
        /** Authentication error for an invalid registration name. */
        public static int auth_invalid_name = 0x7f0a0033;
        /** Authentication error for an invalid phone number. */
        public static int auth_invalid_phone = 0x7f0a0034;
        /** Sign-in action. */
        public static int auth_login = 0x7f0a0035;
        public static int auth_logout = 0x7f0a0036;
        public static int auth_manual_hint = 0x7f0a0037;
        public static int auth_name = 0x7f0a0038;
        /** Generic authentication network-failure message. */
        public static int auth_network_error = 0x7f0a0039;
        public static int auth_no_account = 0x7f0a003a;
        /** Phone-number input label. */
        public static int auth_phone = 0x7f0a003b;
        public static int auth_phone_hint = 0x7f0a003c;
        public static int auth_privacy = 0x7f0a003d;
        public static int auth_rate_limited = 0x7f0a003e;
        public static int auth_refresh = 0x7f0a003f;
        public static int auth_register = 0x7f0a0040;
        public static int auth_request_first = 0x7f0a0041;
        /** OTP resend action. */
        public static int auth_resend = 0x7f0a0042;
        public static int auth_resend_wait = 0x7f0a0043;
        /** OTP request action. */
        public static int auth_send_code = 0x7f0a0044;
        /** Generic authentication service-failure message. */
        public static int auth_server_error = 0x7f0a0045;
        public static int auth_session_expired = 0x7f0a0046;
        /** Success message after OTP sign-in. */
        public static int auth_signed_in = 0x7f0a0047;
        public static int auth_signed_out = 0x7f0a0048;
        public static int auth_storage_error = 0x7f0a0049;
        public static int auth_switch_login = 0x7f0a004a;
        public static int auth_switch_register = 0x7f0a004b;
        public static int auth_title = 0x7f0a004c;
        /** OTP verification action. */
        public static int auth_verify = 0x7f0a004d;
        /** Busy label shared by authentication actions. */
        public static int auth_working = 0x7f0a004e;
        public static int automatic_label = 0x7f0a004f;
        /** Back navigation label. */
        public static int back = 0x7f0a0050;
        public static int batear_boost = 0x7f0a0051;
        public static int batear_boost_hint = 0x7f0a0052;
        /** Save action for BatEar response boost. */
        public static int batear_boost_save = 0x7f0a0053;
        /** Disabled BatEar status. */
        public static int batear_disabled = 0x7f0a0054;
        public static int batear_enable = 0x7f0a0055;
        public static int batear_event_hint = 0x7f0a0056;
        public static int batear_frequency = 0x7f0a0057;
        public static int batear_health_hint = 0x7f0a0058;
        public static int batear_hint = 0x7f0a0059;
        public static int batear_input_hint = 0x7f0a005a;
        public static int batear_metrics = 0x7f0a005b;
        public static int batear_ratios = 0x7f0a005c;
        public static int batear_score_hint = 0x7f0a005d;
        public static int batear_scores = 0x7f0a005e;
        public static int batear_sensitivity = 0x7f0a005f;
        public static int batear_sensitivity_hint = 0x7f0a0060;
        public static int batear_sensitivity_save = 0x7f0a0061;
        public static int batear_title = 0x7f0a0062;
        public static int batear_waiting = 0x7f0a0063;
        public static int buffer_ready = 0x7f0a0064;
        public static int buffer_warming = 0x7f0a0065;
        public static int cal_analyzing = 0x7f0a0066;
        public static int cal_apply = 0x7f0a0067;
        public static int cal_apply_confirm = 0x7f0a0068;
        public static int cal_apply_model = 0x7f0a0069;
        public static int cal_background = 0x7f0a006a;
        public static int cal_background_ready = 0x7f0a006b;
        public static int cal_bad_signal = 0x7f0a006c;
        public static int cal_beep = 0x7f0a006d;
        public static int cal_beep_hint = 0x7f0a006e;
        public static int cal_beep_result_hint = 0x7f0a006f;
        public static int cal_boost = 0x7f0a0070;
        public static int cal_busy = 0x7f0a0071;
        public static int cal_cancelled = 0x7f0a0072;
        public static int cal_complete = 0x7f0a0073;
        public static int cal_detected = 0x7f0a0074;
        public static int cal_expired = 0x7f0a0075;
        public static int cal_external = 0x7f0a0076;
        public static int cal_failed = 0x7f0a0077;
        /** Concise calibration instructions. */
        public static int cal_hint = 0x7f0a0078;
        public static int cal_input = 0x7f0a0079;
        public static int cal_level_analyzing = 0x7f0a007a;
        public static int cal_level_gain = 0x7f0a007b;
        public static int cal_level_passed = 0x7f0a007c;
        public static int cal_levels = 0x7f0a007d;
        public static int cal_live_level = 0x7f0a007e;
        public static int cal_method = 0x7f0a007f;
        public static int cal_method_hint = 0x7f0a0080;
        public static int cal_no_selection = 0x7f0a0081;
        public static int cal_not_detected = 0x7f0a0082;
        public static int cal_not_separated = 0x7f0a0083;
        public static int cal_passed = 0x7f0a0084;
        public static int cal_permission_ready = 0x7f0a0085;
        public static int cal_preview = 0x7f0a0086;
        public static int cal_preview_stop = 0x7f0a0087;
        public static int cal_ready = 0x7f0a0088;
        public static int cal_record_background = 0x7f0a0089;
        public static int cal_record_reference = 0x7f0a008a;
        public static int cal_reference = 0x7f0a008b;
        public static int cal_reference_source = 0x7f0a008c;
        public static int cal_responses = 0x7f0a008d;
        public static int cal_restore = 0x7f0a008e;
        public static int cal_restored = 0x7f0a008f;
        public static int cal_result_hint = 0x7f0a0090;
        public static int cal_retest = 0x7f0a0091;
        public static int cal_retest_first = 0x7f0a0092;
        public static int cal_saved = 0x7f0a0093;
        public static int cal_self = 0x7f0a0094;
        public static int cal_sensitivity = 0x7f0a0095;
        public static int cal_share = 0x7f0a0096;
        public static int cal_steps = 0x7f0a0097;
        public static int cal_title = 0x7f0a0098;
        public static int cal_volume = 0x7f0a0099;
        public static int camera_stop_monitoring = 0x7f0a009a;
        public static int camera_unavailable = 0x7f0a009b;
        public static int cancel = 0x7f0a009c;
        public static int capacity = 0x7f0a009d;
        public static int capacity_battery = 0x7f0a009e;
        public static int capacity_cancelled = 0x7f0a009f;
        public static int capacity_complete = 0x7f0a00a0;
        public static int capacity_failed = 0x7f0a00a1;
        public static int capacity_good = 0x7f0a00a2;
        public static int capacity_heavy = 0x7f0a00a3;
        public static int capacity_hint = 0x7f0a00a4;
        public static int capacity_limits = 0x7f0a00a5;
        public static int capacity_progress = 0x7f0a00a6;
        public static int capacity_ready = 0x7f0a00a7;
        public static int capacity_resource_limit = 0x7f0a00a8;
        public static int capacity_resources = 0x7f0a00a9;
        public static int capacity_result = 0x7f0a00aa;
        public static int capacity_running = 0x7f0a00ab;
        public static int capacity_saved_time = 0x7f0a00ac;
        public static int capacity_start = 0x7f0a00ad;
        public static int capacity_timeout = 0x7f0a00ae;
        /** User-visible explanation of the monitoring notification category. */
        public static int channel_description = 0x7f0a00af;
        public static int channel_title = 0x7f0a00b0;
        public static int clip_complete = 0x7f0a00b1;
        public static int clip_incomplete = 0x7f0a00b2;
        public static int clip_info = 0x7f0a00b3;
        /** Dismiss action for informational and failure dialogs. */
        public static int close = 0x7f0a00b4;
        public static int consent_accept = 0x7f0a00c7;
        public static int consent_body = 0x7f0a00c8;
        public static int consent_title = 0x7f0a00c9;
        public static int continue_now = 0x7f0a00ca;
        public static int defaults_apply = 0x7f0a00cb;
        public static int defaults_busy = 0x7f0a00cc;
        public static int defaults_confirm = 0x7f0a00cd;
        public static int defaults_done = 0x7f0a00ce;
        public static int defaults_error = 0x7f0a00cf;
        public static int defaults_hint = 0x7f0a00d0;
        public static int defaults_title = 0x7f0a00d1;
        /** Destructive action removing one completed event. */
        public static int delete = 0x7f0a00d2;
        /** Destructive action removing every completed event. */
        public static int delete_all = 0x7f0a00d3;
        /** Second explicit confirmation for deleting every completed event. */
        public static int delete_all_confirm = 0x7f0a00d4;
        public static int delete_all_done = 0x7f0a00d5;
        public static int delete_audio_error = 0x7f0a00d6;
        /** Destructive-delete confirmation prompt. */
        public static int delete_confirm = 0x7f0a00d7;
        /** User-facing deletion failure. */
        public static int delete_error = 0x7f0a00d8;
        /** Title of the destructive-delete confirmation dialog. */
        public static int delete_event = 0x7f0a00d9;
        public static int delete_media_error = 0x7f0a00da;
        public static int delete_metadata_error = 0x7f0a00db;
        /** Empty state for completed events. */
        public static int empty_events = 0x7f0a00dc;
        /** Secondary empty-state guidance. */
        public static int empty_events_hint = 0x7f0a00dd;
        public static int environment_altitude = 0x7f0a00de;
        public static int environment_estimate_hint = 0x7f0a00df;
        public static int environment_gps_altitude = 0x7f0a00e0;
        public static int environment_no_reading = 0x7f0a00e1;
        public static int environment_no_sensor = 0x7f0a00e2;
        public static int environment_phone_hint = 0x7f0a00e3;
        public static int environment_pressure = 0x7f0a00e4;
        public static int environment_sample_time = 0x7f0a00e5;
        public static int environment_title = 0x7f0a00e6;
        public static int environment_unreliable = 0x7f0a00e7;
        public static int environment_vertical_accuracy = 0x7f0a00e8;
        public static int error_retry = 0x7f0a00e9;
        public static int event_alert_allow = 0x7f0a00ea;
        public static int event_alert_audible = 0x7f0a00eb;
        public static int event_alert_blocked = 0x7f0a00ec;
        public static int event_alert_enabled = 0x7f0a00ed;
        public static int event_alert_hint = 0x7f0a00ee;
        public static int event_alert_settings = 0x7f0a00ef;
        public static int event_alert_silent = 0x7f0a00f0;
        public static int event_alert_sms_status = 0x7f0a00f1;
        public static int event_alert_sound = 0x7f0a00f2;
        public static int event_alert_system_hint = 0x7f0a00f3;
        public static int event_alert_title = 0x7f0a00f4;
        public static int event_counts = 0x7f0a00f5;
        public static int event_details = 0x7f0a00f6;
        /** Event duration row. */
        public static int event_duration = 0x7f0a00f7;
        /** Completed-event origin badge text. */
        public static int event_origin = 0x7f0a00f8;
        public static int event_origin_monitor = 0x7f0a00f9;
        public static int event_origin_user = 0x7f0a00fa;
        public static int event_recovered_partial = 0x7f0a00fb;
        public static int event_rejected = 0x7f0a00fc;
        public static int event_save_error = 0x7f0a00fd;
        public static int event_start_time = 0x7f0a00fe;
        public static int event_time_hint = 0x7f0a00ff;
        public static int event_unique_name = 0x7f0a0100;
        public static int events = 0x7f0a0101;
        public static int events_subtitle = 0x7f0a0102;
        public static int experimental_label = 0x7f0a0103;
        public static int experimental_notice = 0x7f0a0104;
        public static int export_error = 0x7f0a0105;
        public static int export_saved = 0x7f0a0106;
        public static int export_zip = 0x7f0a0107;
        public static int first_models_continue = 0x7f0a0108;
        public static int first_models_hint = 0x7f0a0109;
        public static int first_models_title = 0x7f0a010a;
        public static int fix_offset = 0x7f0a010b;
        /** User-facing message when Android has no compatible gallery application. */
        public static int gallery_unavailable = 0x7f0a010c;
        public static int health = 0x7f0a010d;
        public static int health_audio_active = 0x7f0a010e;
        public static int health_battery = 0x7f0a010f;
        public static int health_battery_collecting = 0x7f0a0110;
        public static int health_battery_no_drain = 0x7f0a0111;
        public static int health_battery_unavailable = 0x7f0a0112;
        public static int health_charging = 0x7f0a0113;
        public static int health_cpu = 0x7f0a0114;
        public static int health_cycle = 0x7f0a0115;
        public static int health_degrees = 0x7f0a0116;
        public static int health_history = 0x7f0a0117;
        public static int health_idle = 0x7f0a0118;
        public static int health_latency = 0x7f0a0119;
        public static int health_measuring = 0x7f0a011a;
        public static int health_megabytes = 0x7f0a011b;
        public static int health_memory = 0x7f0a011c;
        public static int health_memory_free = 0x7f0a011d;
        public static int health_percent = 0x7f0a011e;
        public static int health_power = 0x7f0a011f;
        public static int health_processing = 0x7f0a0120;
        public static int health_queue = 0x7f0a0121;
        public static int health_remaining = 0x7f0a0122;
        public static int health_resource_hint = 0x7f0a0123;
        public static int health_subtitle = 0x7f0a0124;
        public static int health_system_memory_used = 0x7f0a0125;
        public static int health_temperature = 0x7f0a0126;
        public static int health_thermal = 0x7f0a0127;
        public static int health_unavailable = 0x7f0a0128;
        public static int home = 0x7f0a0129;
        public static int home_altitude_unavailable = 0x7f0a012a;
        public static int home_map_disclosure = 0x7f0a012b;
        /** Exact home-location prompt. */
        public static int home_map_hint = 0x7f0a012c;
        public static int home_map_outside = 0x7f0a012d;
        public static int home_pressure_unavailable = 0x7f0a012e;
        public static int idle = 0x7f0a012f;
        public static int label_aircraft = 0x7f0a0131;
        public static int label_bomb = 0x7f0a0132;
        public static int label_drone = 0x7f0a0133;
        public static int label_error = 0x7f0a0134;
        public static int label_explosion = 0x7f0a0135;
        public static int label_helicopter = 0x7f0a0136;
        public static int label_human = 0x7f0a0137;
        public static int label_missile = 0x7f0a0138;
        public static int label_quadcopter = 0x7f0a0139;
        public static int label_rotor_pattern = 0x7f0a013a;
        public static int label_sensitive = 0x7f0a013b;
        public static int label_unclassified = 0x7f0a013c;
        public static int language = 0x7f0a013d;
        public static int language_choose = 0x7f0a013e;
        public static int language_continue = 0x7f0a013f;
        public static int language_hint = 0x7f0a0140;
        public static int last_error_hint = 0x7f0a0141;
        public static int level = 0x7f0a0142;
        public static int level_hint = 0x7f0a0143;
        public static int loading_events = 0x7f0a0144;
        public static int location = 0x7f0a0145;
        public static int location_history = 0x7f0a0146;
        public static int location_history_hint = 0x7f0a0147;
        public static int location_log_error = 0x7f0a0148;
        public static int location_logs_delete_all = 0x7f0a0149;
        public static int location_logs_delete_confirm = 0x7f0a014a;
        public static int location_logs_deleted = 0x7f0a014b;
        public static int location_missing = 0x7f0a014c;
        public static int location_mode_error = 0x7f0a014d;
        public static int location_off = 0x7f0a014e;
        public static int location_permission_missing = 0x7f0a014f;
        public static int location_provider_off = 0x7f0a0150;
        public static int location_retry = 0x7f0a0151;
        public static int location_saved = 0x7f0a0152;
        public static int location_uncertain = 0x7f0a0153;
        public static int location_visit_hint = 0x7f0a0154;
        public static int location_waiting = 0x7f0a0155;
        public static int location_warning = 0x7f0a0156;
        public static int location_warning_title = 0x7f0a0157;
        public static int loud = 0x7f0a0158;
        public static int manual_active = 0x7f0a0159;
        public static int manual_label = 0x7f0a015a;
        public static int manual_location = 0x7f0a015b;
        public static int map_attribution = 0x7f0a015c;
        public static int map_choose = 0x7f0a015d;
        public static int map_disclosure = 0x7f0a015e;
        public static int map_error = 0x7f0a015f;
        public static int map_hint = 0x7f0a0160;
        public static int map_instructions = 0x7f0a0161;
        public static int map_region_afghanistan = 0x7f0a0162;
        public static int map_region_armenia = 0x7f0a0163;
        public static int map_region_azerbaijan = 0x7f0a0164;
        public static int map_region_crimea = 0x7f0a0165;
        public static int map_region_cyprus = 0x7f0a0166;
        public static int map_region_gcc = 0x7f0a0167;
        public static int map_region_georgia = 0x7f0a0168;
        public static int map_region_iran = 0x7f0a0169;
        public static int map_region_iraq = 0x7f0a016a;
        public static int map_region_israel_palestine = 0x7f0a016b;
        public static int map_region_jordan = 0x7f0a016c;
        public static int map_region_kaliningrad = 0x7f0a016d;
        public static int map_region_lebanon = 0x7f0a016e;
        public static int map_region_pakistan = 0x7f0a016f;
        public static int map_region_russia_caucasus = 0x7f0a0170;
        public static int map_region_russia_central = 0x7f0a0171;
        public static int map_region_russia_east1 = 0x7f0a0172;
        public static int map_region_russia_east2 = 0x7f0a0173;
        public static int map_region_russia_northwest = 0x7f0a0174;
        public static int map_region_russia_siberia = 0x7f0a0175;
        public static int map_region_russia_south = 0x7f0a0176;
        public static int map_region_russia_ural = 0x7f0a0177;
        public static int map_region_russia_volga = 0x7f0a0178;
        public static int map_region_syria = 0x7f0a0179;
        public static int map_region_turkey = 0x7f0a017a;
        public static int map_region_turkmenistan = 0x7f0a017b;
        public static int map_region_yemen = 0x7f0a017c;
        /** Explicit home-map confirmation action. */
        public static int map_save = 0x7f0a017d;
        public static int map_unselected = 0x7f0a017e;
        public static int map_zoom_in = 0x7f0a017f;
        public static int map_zoom_out = 0x7f0a0180;
        public static int media_count = 0x7f0a0181;
        public static int media_invalid = 0x7f0a0182;
        /** Accessible content description for one selected image. */
        public static int media_photo_item = 0x7f0a0183;
        public static int media_photo_preview = 0x7f0a0184;
        public static int media_preview_unavailable = 0x7f0a0185;
        public static int media_remove_item = 0x7f0a0186;
        public static int media_too_large = 0x7f0a0187;
        /** Accessible content description for one selected video. */
        public static int media_video_item = 0x7f0a0188;
        public static int media_video_preview = 0x7f0a0189;
        public static int media_view_unavailable = 0x7f0a018a;
        public static int mic_bluetooth = 0x7f0a018b;
        public static int mic_builtin = 0x7f0a018c;
        public static int mic_init_error = 0x7f0a018d;
        public static int mic_no_data = 0x7f0a018e;
        public static int mic_other = 0x7f0a018f;
        public static int mic_read_error = 0x7f0a0190;
        public static int mic_silenced_clip = 0x7f0a0191;
        public static int mic_start_error = 0x7f0a0192;
        public static int mic_usb = 0x7f0a0193;
        public static int mic_wired = 0x7f0a0194;
        /** Title of the microphone-preference dialog. */
        public static int microphone = 0x7f0a0195;
        public static int microphone_auto = 0x7f0a0196;
        public static int microphone_auto_selected = 0x7f0a0197;
        public static int microphone_current = 0x7f0a0198;
        public static int microphone_debug = 0x7f0a0199;
        public static int microphone_debug_enable = 0x7f0a019a;
        public static int microphone_debug_hint = 0x7f0a019b;
        public static int microphone_debug_stop_hint = 0x7f0a019c;
        public static int microphone_hint = 0x7f0a019d;
        public static int microphone_missing = 0x7f0a019e;
        public static int microphone_refresh = 0x7f0a019f;
        public static int microphone_route_changed = 0x7f0a01a0;
        public static int microphone_route_failed = 0x7f0a01a1;
        public static int microphone_stop_hint = 0x7f0a01a2;
        public static int microphone_system = 0x7f0a01a3;
        public static int mock_location = 0x7f0a01a4;
        public static int model_ced_hint = 0x7f0a01a5;
        public static int model_change_stop = 0x7f0a01a6;
        public static int model_class_score = 0x7f0a01a7;
        public static int model_controls = 0x7f0a01a8;
        public static int model_controls_custom = 0x7f0a01a9;
        public static int model_controls_general = 0x7f0a01aa;
        public static int model_controls_hint = 0x7f0a01ab;
        public static int model_controls_inherit = 0x7f0a01ac;
        public static int model_controls_status = 0x7f0a01ad;
        public static int model_controls_summary = 0x7f0a01ae;
        public static int model_details = 0x7f0a01af;
        public static int model_detection_sensitivity = 0x7f0a01b0;
        public static int model_eat_hint = 0x7f0a01b1;
        public static int model_evidence = 0x7f0a01b2;
        public static int model_extract = 0x7f0a01b3;
        public static int model_general_sensitivity = 0x7f0a01b4;
        public static int model_label_hint = 0x7f0a01b5;
        public static int model_mapped_label = 0x7f0a01b6;
        public static int model_raw_label = 0x7f0a01b7;
        public static int model_required = 0x7f0a01b8;
        public static int model_resources = 0x7f0a01b9;
        public static int model_resources_busy_chart = 0x7f0a01ba;
        public static int model_resources_chart_range = 0x7f0a01bb;
        public static int model_resources_cpu_chart = 0x7f0a01bc;
        public static int model_resources_cpu_history = 0x7f0a01bd;
        public static int model_resources_current = 0x7f0a01be;
        public static int model_resources_empty = 0x7f0a01bf;
        public static int model_resources_full = 0x7f0a01c0;
        public static int model_resources_hint = 0x7f0a01c1;
        /** Resource comparison chart section heading. */
        public static int model_resources_history = 0x7f0a01c2;
        public static int model_resources_inactive = 0x7f0a01c3;
        public static int model_resources_memory = 0x7f0a01c4;
        public static int model_resources_no_current = 0x7f0a01c5;
        public static int model_resources_now = 0x7f0a01c6;
        public static int model_resources_partial = 0x7f0a01c7;
        public static int model_resources_running = 0x7f0a01c8;
        public static int model_resources_waiting = 0x7f0a01c9;
        public static int model_sensitivity_hint = 0x7f0a01ca;
        public static int model_sensitivity_save = 0x7f0a01cb;
        public static int model_specs = 0x7f0a01cc;
        public static int model_threshold_value = 0x7f0a01cd;
        public static int model_yamnet_hint = 0x7f0a01ce;
        public static int models_cadence = 0x7f0a01cf;
        public static int models_hint = 0x7f0a01d0;
        public static int monitor_error = 0x7f0a01d1;
        public static int monitoring = 0x7f0a01d2;
        public static int next_page = 0x7f0a01d3;
        public static int no = 0x7f0a01d4;
        public static int no_capture_yet = 0x7f0a01d5;
        public static int not_now = 0x7f0a01d6;
        public static int not_sound_source = 0x7f0a01d7;
        public static int notification_live = 0x7f0a01d8;
        public static int notification_manual = 0x7f0a01d9;
        public static int notification_saved = 0x7f0a01da;
        public static int notification_settings = 0x7f0a01db;
        public static int notification_stopped = 0x7f0a01dc;
        public static int notifications_body = 0x7f0a01dd;
        public static int notifications_title = 0x7f0a01de;
        public static int offline_active = 0x7f0a01df;
        public static int offline_attribution = 0x7f0a01e0;
        public static int offline_busy = 0x7f0a01e1;
        public static int offline_cancel = 0x7f0a01e2;
        public static int offline_cancelled = 0x7f0a01e3;
        public static int offline_catalog_hint = 0x7f0a01e4;
        public static int offline_choose_hint = 0x7f0a01e5;
        public static int offline_delete = 0x7f0a01e6;
        public static int offline_delete_confirm = 0x7f0a01e7;
        public static int offline_download = 0x7f0a01e8;
        public static int offline_download_confirm = 0x7f0a01e9;
        public static int offline_estimated_size = 0x7f0a01ea;
        public static int offline_failed = 0x7f0a01eb;
        public static int offline_hint = 0x7f0a01ec;
        public static int offline_installed_size = 0x7f0a01ed;
        public static int offline_instructions = 0x7f0a01ee;
        public static int offline_invalid = 0x7f0a01ef;
        public static int offline_picker_hint = 0x7f0a01f0;
        public static int offline_preview = 0x7f0a01f1;
        public static int offline_progress = 0x7f0a01f2;
        public static int offline_select = 0x7f0a01f3;
        public static int offline_selected = 0x7f0a01f4;
        public static int offline_settings_hint = 0x7f0a01f5;
        public static int offline_space = 0x7f0a01f6;
        public static int offline_title = 0x7f0a01f7;
        public static int offline_update = 0x7f0a01f8;
        public static int offline_use_online = 0x7f0a01f9;
        public static int offline_verifying = 0x7f0a01fa;
        public static int offline_waiting = 0x7f0a01fb;
        public static int offline_wifi = 0x7f0a01fc;
        public static int opening_location_both = 0x7f0a01fd;
        public static int opening_location_enable = 0x7f0a01fe;
        public static int opening_location_manual = 0x7f0a01ff;
        public static int opening_location_off = 0x7f0a0200;
        public static int opening_location_optional = 0x7f0a0201;
        public static int opening_location_permission = 0x7f0a0202;
        public static int opening_location_title = 0x7f0a0203;
        public static int page_count = 0x7f0a0204;
        public static int permissions_body = 0x7f0a0205;
        public static int permissions_title = 0x7f0a0206;
        public static int play_error = 0x7f0a0207;
        public static int play_stop = 0x7f0a0208;
        public static int preparing = 0x7f0a0209;
        public static int previous_page = 0x7f0a020a;
        public static int privacy = 0x7f0a020b;
        public static int privacy_body = 0x7f0a020c;
        public static int processing_overload = 0x7f0a020d;
        public static int profile = 0x7f0a020e;
        public static int profile_default = 0x7f0a020f;
        public static int profile_edit = 0x7f0a0210;
        public static int profile_hint = 0x7f0a0211;
        public static int profile_local = 0x7f0a0212;
        public static int profile_name = 0x7f0a0213;
        public static int profile_save = 0x7f0a0214;
        public static int protection_active_model = 0x7f0a0215;
        public static int protection_channel_description = 0x7f0a0216;
        public static int protection_countdown = 0x7f0a0217;
        public static int protection_disabled = 0x7f0a0218;
        public static int protection_enable = 0x7f0a0219;
        public static int protection_hint = 0x7f0a021a;
        public static int protection_limits = 0x7f0a021b;
        public static int protection_models = 0x7f0a021c;
        public static int protection_models_hint = 0x7f0a021d;
        public static int protection_monitoring = 0x7f0a021e;
        public static int protection_notifications = 0x7f0a021f;
        public static int protection_notifications_hint = 0x7f0a0220;
        public static int protection_pause_hint = 0x7f0a0221;
        public static int protection_paused_notice = 0x7f0a0222;
        public static int protection_pausing = 0x7f0a0223;
        public static int protection_ready = 0x7f0a0224;
        public static int protection_reason_cpu = 0x7f0a0225;
        public static int protection_reason_heat = 0x7f0a0226;
        public static int protection_reason_memory = 0x7f0a0227;
        public static int protection_reason_processing = 0x7f0a0228;
        public static int protection_reduced_notice = 0x7f0a0229;
        public static int protection_reducing = 0x7f0a022a;
        public static int protection_resumed = 0x7f0a022b;
        public static int protection_start_wait = 0x7f0a022c;
        public static int protection_title = 0x7f0a022d;
        public static int protection_wait_cool = 0x7f0a022e;
        public static int quick_report = 0x7f0a022f;
        public static int quiet = 0x7f0a0230;
        public static int raw_score = 0x7f0a0231;
        public static int read_error = 0x7f0a0232;
        public static int read_failed = 0x7f0a0233;
        public static int reason_capacity = 0x7f0a0234;
        public static int reason_history = 0x7f0a0235;
        public static int reason_timing = 0x7f0a0236;
        public static int recording_error = 0x7f0a0237;
        public static int rejected_events = 0x7f0a0238;
        public static int relabel = 0x7f0a0239;
        /** Title of the completed-event relabel dialog. */
        public static int relabel_title = 0x7f0a023a;
        public static int remove_label = 0x7f0a023b;
        public static int report_confirm_location = 0x7f0a023c;
        public static int report_description = 0x7f0a023d;
        public static int report_description_hint = 0x7f0a023e;
        public static int report_description_long = 0x7f0a023f;
        public static int report_discard = 0x7f0a0240;
        public static int report_discard_confirm = 0x7f0a0241;
        /** Explicit gallery-import action in the quick-report dialog. */
        public static int report_gallery = 0x7f0a0242;
        public static int report_keep_draft = 0x7f0a0243;
        public static int report_local_hint = 0x7f0a0244;
        public static int report_location = 0x7f0a0245;
        public static int report_location_auto = 0x7f0a0246;
        public static int report_location_manual = 0x7f0a0247;
        public static int report_location_required = 0x7f0a0248;
        public static int report_location_settings = 0x7f0a0249;
        public static int report_media = 0x7f0a024a;
        public static int report_media_hint = 0x7f0a024b;
        public static int report_no_media = 0x7f0a024c;
        public static int report_other = 0x7f0a024d;
        public static int report_photo = 0x7f0a024e;
        public static int report_photo_selected = 0x7f0a024f;
        public static int report_ready = 0x7f0a0250;
        public static int report_recorded_time = 0x7f0a0251;
        public static int report_remove_media = 0x7f0a0252;
        /** Localized message shown when the report cannot be saved. */
        public static int report_save_error = 0x7f0a0253;
        public static int report_saved = 0x7f0a0254;
        /** Default report-submission action. */
        public static int report_submit = 0x7f0a0255;
        public static int report_threat = 0x7f0a0256;
        public static int report_threat_choose = 0x7f0a0257;
        public static int report_threat_required = 0x7f0a0258;
        public static int report_threat_value = 0x7f0a0259;
        public static int report_time_hint = 0x7f0a025a;
        public static int report_user_source = 0x7f0a025b;
        public static int report_video = 0x7f0a025c;
        public static int report_video_selected = 0x7f0a025d;
        public static int report_view_media = 0x7f0a025e;
        public static int report_working = 0x7f0a025f;
        public static int retry = 0x7f0a0260;
        public static int selected_time = 0x7f0a0261;
        public static int sensitive_active_models = 0x7f0a0262;
        public static int sensitive_active_models_hint = 0x7f0a0263;
        public static int sensitive_analysis_complete = 0x7f0a0264;
        public static int sensitive_analysis_partial = 0x7f0a0265;
        /** BatEar additional response boost. */
        public static int sensitive_boost = 0x7f0a0266;
        public static int sensitive_boost_hint = 0x7f0a0267;
        /** Button saving BatEar response boost. */
        public static int sensitive_boost_save = 0x7f0a0268;
        public static int sensitive_coverage = 0x7f0a0269;
        public static int sensitive_events = 0x7f0a026a;
        public static int sensitive_events_enable = 0x7f0a026b;
        public static int sensitive_events_hint = 0x7f0a026c;
        public static int sensitive_ignore = 0x7f0a026d;
        public static int sensitive_ignore_hint = 0x7f0a026e;
        /** Error for a blank or impossible ignore-rule input. */
        public static int sensitive_ignore_invalid = 0x7f0a026f;
        public static int sensitive_ignore_placeholder = 0x7f0a0270;
        public static int sensitive_ignore_save = 0x7f0a0271;
        public static int sensitive_ignore_summary = 0x7f0a0272;
        public static int sensitive_labeled_title = 0x7f0a0273;
        public static int sensitive_no_label = 0x7f0a0274;
        public static int sensitive_processing = 0x7f0a0275;
        public static int sensitive_recording_hint = 0x7f0a0276;
        public static int sensitive_sensitivity = 0x7f0a0277;
        public static int sensitive_sensitivity_hint = 0x7f0a0278;
        public static int sensitive_sensitivity_save = 0x7f0a0279;
        public static int sensitive_window_time = 0x7f0a027a;
        public static int sensitivity = 0x7f0a027b;
        public static int sensitivity_hint = 0x7f0a027c;
        public static int sensitivity_invalid = 0x7f0a027d;
        public static int sensitivity_save = 0x7f0a027e;
        public static int sensitivity_value = 0x7f0a027f;
        public static int set_manually = 0x7f0a0280;
        public static int settings = 0x7f0a0281;
        /** Status shown when Android cannot display system settings. */
        public static int settings_open_error = 0x7f0a0282;
        public static int share_audio = 0x7f0a0283;
        public static int share_audio_error = 0x7f0a0284;
        public static int silence_padding = 0x7f0a0285;
        public static int sms_alert_enabled = 0x7f0a0286;
        public static int sms_alert_title = 0x7f0a0287;
        public static int sms_enable_action = 0x7f0a0288;
        public static int sms_enable_confirm = 0x7f0a0289;
        public static int sms_enable_title = 0x7f0a028a;
        public static int sms_hint = 0x7f0a028b;
        public static int sms_no_sim = 0x7f0a028c;
        public static int sms_number = 0x7f0a028d;
        public static int sms_number_invalid = 0x7f0a028e;
        public static int sms_number_save = 0x7f0a028f;
        public static int sms_number_saved = 0x7f0a0290;
        public static int sms_permission_allow = 0x7f0a0291;
        public static int sms_permission_missing = 0x7f0a0292;
        public static int sms_ready = 0x7f0a0293;
        public static int sms_settings_off = 0x7f0a0294;
        public static int sms_state_disabled = 0x7f0a0295;
        /** Failed or not-ready SMS delivery state. */
        public static int sms_state_failed = 0x7f0a0296;
        public static int sms_state_pending = 0x7f0a0297;
        /** Sent SMS delivery state. */
        public static int sms_state_sent = 0x7f0a0298;
        public static int sms_unsupported = 0x7f0a0299;
        public static int sound_bird = 0x7f0a029a;
        public static int sound_birdsong = 0x7f0a029b;
        public static int sound_cat = 0x7f0a029c;
        public static int sound_dog = 0x7f0a029d;
        public static int sound_engine = 0x7f0a029e;
        public static int sound_music = 0x7f0a029f;
        public static int sound_speech = 0x7f0a02a0;
        public static int sound_wind = 0x7f0a02a1;
        public static int sound_wind_mic = 0x7f0a02a2;
        public static int source_device = 0x7f0a02a3;
        public static int source_manual = 0x7f0a02a4;
        /** Start action. */
        public static int start = 0x7f0a02a5;
        /** User-facing message when native or service activation fails. */
        public static int start_error = 0x7f0a02a6;
        public static int stop = 0x7f0a02a8;
        /** Explicit directive to end foreground monitoring before deletion. */
        public static int stop_before_delete = 0x7f0a02a9;
        public static int stop_before_play = 0x7f0a02aa;
        public static int stopping = 0x7f0a02ab;
        public static int storage_limit = 0x7f0a02ac;
        public static int storage_low = 0x7f0a02ad;
        public static int storage_queue_full = 0x7f0a02ae;
        public static int system_location = 0x7f0a02af;
        public static int system_location_hint = 0x7f0a02b0;
        public static int tagline = 0x7f0a02b1;
        public static int test_greeting = 0x7f0a02b2;
        public static int test_greeting_hint = 0x7f0a02b3;
        public static int thermal_0 = 0x7f0a02b4;
        public static int thermal_1 = 0x7f0a02b5;
        public static int thermal_2 = 0x7f0a02b6;
        public static int thermal_3 = 0x7f0a02b7;
        public static int thermal_4 = 0x7f0a02b8;
        public static int thermal_5 = 0x7f0a02b9;
        public static int thermal_6 = 0x7f0a02ba;
        public static int uncertain_events_hint = 0x7f0a02bb;
        public static int user_label = 0x7f0a02bc;
        public static int video_too_long = 0x7f0a02bd;
        public static int yes = 0x7f0a02be;

        private string() {
        }
    }

    /** Theme resources aggregated by the Android R class. */
    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        public static int AppThemeBase = 0x7f0b0001;

        private style() {
        }
    }

    /** XML resources aggregated by the Android R class. */
    public static final class xml {
        /** Backup and device-transfer rules. */
        public static int data_extraction_rules = 0x7f0d0000;
        public static int debug_network_security = 0x7f0d0001;

        private xml() {
        }
    }
}
