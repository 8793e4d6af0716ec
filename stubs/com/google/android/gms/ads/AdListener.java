// Stand-in for Google Mobile Ads' AdListener (no registry here serves the SDK).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
