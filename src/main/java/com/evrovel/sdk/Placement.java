package com.evrovel.sdk;

public final class Placement {
    public enum Types {
        Other,
        Banner,
        Interstitial,
        Rewarded;

        /**
         * The type the game's number stands for; an unknown number is Other.
         */
        public static Types FromInt(int type) {
            // 0 is Other too, so 0, negatives and 4 or more give Other; 2 gives Interstitial.
            return type > 0 && type < values().length ? values()[type] : Other;
        }
    }
}
