package com.jalrerio.holdem.nativevoice;

/** Resource IDs. */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_keep_alive = 0x7f060002;

        private drawable() {
        }
    }
}
