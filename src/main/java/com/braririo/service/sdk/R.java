package com.braririo.service.sdk;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int voiceCommand = 0x7f030447;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f0700d0;
    }

    public static final class raw {
        private raw() {}

        public static int listen_done = 0x7f0f0000;
        public static int listen_error = 0x7f0f0001;
        public static int listen_start = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int idle_time_out_text = 0x7f100038;
        public static int status_error = 0x7f1000af;
        public static int status_fatal_error = 0x7f1000b0;
        public static int status_low_power = 0x7f1000b1;
        public static int status_network_disconnected = 0x7f1000b2;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 0x7f110009;
        public static int AppTheme = 0x7f11000a;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CommandButton = { 0x7f030447 };
        public static int CommandButton_voiceCommand = 0;
    }
}
