// Stand-in for Google Mobile Ads' AdSize (no registry here serves the SDK).
package com.google.android.gms.ads;

public final class AdSize {
    /** The size given when none can be worked out. */
    public static final AdSize INVALID = new AdSize(0, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
