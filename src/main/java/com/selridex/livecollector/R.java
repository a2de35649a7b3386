package com.selridex.livecollector;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131427395;
        public static int forwarding_channel = 2131427496;
        public static int forwarding_channel_description = 2131427497;
        public static int forwarding_starting = 2131427499;
        public static int forwarding_stopped = 2131427500;
        public static int forwarding_failed = 2131427498;
        public static int detection_armed = 2131427486;
        public static int world_map_detected = 2131427799;
        public static int vpn_permission_required = 2131427798;
        public static int last_z_not_installed = 2131427509;
        public static int tun_establish_failed = 2131427795;
    }

    public static final class bool {
        private bool() {}
        public static int stop_scan_on_task_removed = 2130837504;
    }
}
