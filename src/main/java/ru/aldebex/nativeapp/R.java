package ru.aldebex.nativeapp;

/** Ресурсы приложения. */
public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 2131492865;
        public static int playback_channel = 2131493015;
        public static int playback_channel_desc = 2131493016;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_AldeBex = 2131558447;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 2131689472;
        private xml() {}
    }
}
