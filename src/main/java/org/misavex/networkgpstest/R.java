package org.misavex.networkgpstest;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2130837504;
    }

    public static final class id {
        private id() {
        }

        public static int accuracy_value = 2130771968;
        public static int connect_relay_button = 2130771969;
        public static int disconnect_relay_button = 2130771970;
        public static int generate_channel_button = 2130771971;
        public static int internet_value = 2130771972;
        public static int location_button = 2130771973;
        public static int location_value = 2130771974;
        public static int network_value = 2130771975;
        public static int permission_value = 2130771976;
        public static int provider_value = 2130771977;
        public static int refresh_button = 2130771978;
        public static int relay_channel_input = 2130771979;
        public static int relay_connection_value = 2130771980;
        public static int relay_endpoint_value = 2130771981;
        public static int relay_payload_value = 2130771982;
        public static int relay_publish_value = 2130771983;
        public static int relay_receive_value = 2130771984;
        public static int relay_state_value = 2130771985;
        public static int service_channel_value = 2130771986;
        public static int service_state_value = 2130771987;
        public static int timestamp_value = 2130771988;
    }

    public static final class string {
        private string() {
        }

        public static int accuracy_label = 2130903040;
        public static int app_name = 2130903041;
        public static int connect_relay_button_label = 2130903042;
        public static int disconnect_relay_button_label = 2130903043;
        public static int generate_channel_button_label = 2130903044;
        public static int internet_label = 2130903045;
        public static int internet_reachable_code = 2130903046;
        public static int internet_testing = 2130903047;
        public static int internet_unexpected_code = 2130903048;
        public static int internet_unknown = 2130903049;
        public static int internet_unreachable_no_network = 2130903050;
        public static int internet_unreachable_reason = 2130903051;
        public static int loading_value = 2130903052;
        public static int location_accuracy_template = 2130903053;
        public static int location_accuracy_unknown = 2130903054;
        public static int location_button_label = 2130903055;
        public static int location_coordinates_template = 2130903056;
        public static int location_label = 2130903057;
        public static int location_not_available = 2130903058;
        public static int location_permission_granted = 2130903059;
        public static int location_permission_label = 2130903060;
        public static int location_permission_missing = 2130903061;
        public static int location_permission_needed = 2130903062;
        public static int location_request_failed = 2130903063;
        public static int location_section_title = 2130903064;
        public static int location_service_missing = 2130903065;
        public static int location_time_template = 2130903066;
        public static int location_time_unknown = 2130903067;
        public static int location_unknown = 2130903068;
        public static int network_disconnected = 2130903069;
        public static int network_label = 2130903070;
        public static int network_section_title = 2130903071;
        public static int network_service_missing = 2130903072;
        public static int network_status_template = 2130903073;
        public static int notification_channel_description = 2130903074;
        public static int notification_channel_name = 2130903075;
        public static int notification_stop_action = 2130903076;
        public static int notification_title = 2130903077;
        public static int provider_all_disabled = 2130903078;
        public static int provider_label = 2130903079;
        public static int provider_status_template = 2130903080;
        public static int refresh_button_label = 2130903081;
        public static int relay_channel_label = 2130903082;
        public static int relay_connection_label = 2130903083;
        public static int relay_connection_unknown = 2130903084;
        public static int relay_endpoint_label = 2130903085;
        public static int relay_footer_note = 2130903086;
        public static int relay_payload_idle = 2130903087;
        public static int relay_payload_label = 2130903088;
        public static int relay_publish_failed = 2130903089;
        public static int relay_publish_idle = 2130903090;
        public static int relay_publish_label = 2130903091;
        public static int relay_publish_template = 2130903092;
        public static int relay_receive_idle = 2130903093;
        public static int relay_receive_label = 2130903094;
        public static int relay_receive_template = 2130903095;
        public static int relay_section_title = 2130903096;
        public static int relay_state_connecting = 2130903097;
        public static int relay_state_idle = 2130903098;
        public static int relay_state_invalid_channel = 2130903099;
        public static int relay_state_label = 2130903100;
        public static int relay_state_missing_channel = 2130903101;
        public static int screen_subtitle = 2130903102;
        public static int screen_title = 2130903103;
        public static int service_channel_label = 2130903104;
        public static int service_state_idle = 2130903105;
        public static int service_state_label = 2130903106;
        public static int service_state_running = 2130903107;
        public static int service_state_stopped = 2130903108;
        public static int status_no = 2130903109;
        public static int status_off = 2130903110;
        public static int status_on = 2130903111;
        public static int status_yes = 2130903112;
        public static int timestamp_label = 2130903113;
        public static int transport_bluetooth = 2130903114;
        public static int transport_cellular = 2130903115;
        public static int transport_ethernet = 2130903116;
        public static int transport_unknown = 2130903117;
        public static int transport_vpn = 2130903118;
        public static int transport_wifi = 2130903119;
    }
}
