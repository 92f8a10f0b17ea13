package com.evvolia.throwball.plugin;

public final class R {
    public static final class mipmap {
        public static final int app_icon = 0x7f0b0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f0d0023;

        private string() {
        }
    }

    private R() {
    }
}
