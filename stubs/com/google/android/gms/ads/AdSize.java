/*
 * Stand-in for the Google Mobile Ads banner size (com.google.android.gms:play-services-ads), which
 * no registry here serves.
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
