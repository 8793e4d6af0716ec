// Stand-in for Google Mobile Ads' MobileAds (no registry here serves the SDK, and no ad network is
// reached): it keeps the request configuration; there is nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
