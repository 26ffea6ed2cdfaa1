package org.ralderex.launcher;

/**
 * Resource reference holder.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f010000;
        public static int ralderex = 0x7f010001;
        public static int pm_world_map = 0x7f010002;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040000;
    }
}
