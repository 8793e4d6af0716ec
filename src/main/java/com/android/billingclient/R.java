package com.android.billingclient;

public final class R {

    private R() {}

    public static final class xml {
        // START: Generated xml IDs
        public static int com_android_billingclient_phenotype = 2132148225;
        // END: Generated xml IDs

        private xml() {}
    }

    public static final class raw {
        // START: Generated raw IDs
        public static int com_android_billingclient_heterodyne_info = 2131820547;
        public static int com_android_billingclient_registration_info = 2131820548;
        // END: Generated raw IDs

        private raw() {}
    }
}
