package com.jallenia.assets;

public final class R {

    private R() {
        // Utility class
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        
        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
        public static int panda_logo = 0x7f020001;
        
        private drawable() {}
    }

    public static final class style {
        public static int Theme_JalleniaAssets = 0x7f040000;
        
        private style() {}
    }

    public static final class color {
        public static int app_background = 0x7f010000;
        public static int app_navigation = 0x7f010001;
        
        private color() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;
        
        private xml() {}
    }
}
