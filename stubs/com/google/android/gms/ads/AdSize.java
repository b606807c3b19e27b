/*
 * Stand-in for the Google Mobile Ads banner size (com.google.android.gms:play-services-ads), which
 * no registry here serves.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int height;

    /** The stand-in box fills its parent's width, so only the height is kept. */
    public AdSize(int width, int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
