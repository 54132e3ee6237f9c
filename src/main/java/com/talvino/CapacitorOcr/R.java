package com.talvino.CapacitorOcr;

public final class R {
    private R() {
    }

    public static final class id {
        public static int webview;

        private id() {
        }

        static {
            R.id.webview = 2131231263;
        }
    }

    public static final class layout {
        public static int bridge_layout_main;

        private layout() {
        }

        static {
            R.layout.bridge_layout_main = 2131427359;
        }
    }

    public static final class string {
        public static int my_string;

        private string() {
        }

        static {
            R.string.my_string = 2131755199;
        }
    }
}
