package com.brivatro.gelospaces.gelosdk;

public final class R {

    public static final class attr {
    }

    public final static class drawable {
        public static int ic_launcher = 0x7f020000;
    }

    public final static class string {
        public static int app_name = 0x7f030000;

        public static int jdeferred = 0x7f030001;
    }
}
