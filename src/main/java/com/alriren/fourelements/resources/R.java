package com.alriren.fourelements.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int chaos_background = 2131230939;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int chaos = 2131623938;
        public static final int chaos_background = 2131623939;
        public static final int chaos_foreground = 2131623940;
        public static final int chaos_round = 2131623941;
    }

    public static final class color {
        private color() {}
        public static final int chaos_background = 2131099705;
    }
}
