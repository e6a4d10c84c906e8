package com.qualafen.passwordmanager;

/** Resource IDs used by the app. */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PasswordManager = 0x7f0e010d;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070066;
        public static int ic_launcher_foreground = 0x7f070067;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {
        }
    }

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 0x7f020001;
        public static int com_google_android_gms_fonts_certs_dev = 0x7f020002;
        public static int com_google_android_gms_fonts_certs_prod = 0x7f020003;

        private array() {
        }
    }
}
