package com.quavovik.admin;

/**
 * Resource IDs used by the app.
 */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
