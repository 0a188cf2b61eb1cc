package com.cleversolutions.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Banner size in dp. Java, so that Kotlin callers may use both isAdaptive and isAdaptive().
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50, 0);
    public static final AdSize LEADERBOARD = new AdSize(728, 90, 0);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, 0);

    private final int width;
    private final int height;
    /**
     * The screen orientation an adaptive size was computed for; 0 for fixed sizes.
     */
    private final int orientation;

    private AdSize(int width, int height, int orientation) {
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    /** A fixed size. */
    public AdSize(int width, int height) {
        this(width, height, 0);
    }

    public static AdSize getDefault() {
        return BANNER;
    }

    /**
     * LEADERBOARD on screens at least 728 dp wide, else BANNER.
     */
    public static AdSize getSmartBanner(Context context) {
        return screenWidthDp(context) >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    public static AdSize getAdaptiveBannerInScreen(Context context) {
        return getAdaptiveBanner(context, screenWidthDp(context));
    }

    /**
     * The container's width, or the screen's while the container is not laid out.
     */
    public static AdSize getAdaptiveBannerInContainer(View container) {
        Context context = container.getContext();
        int width = (int) (container.getWidth() / context.getResources().getDisplayMetrics().density);
        return getAdaptiveBanner(context, width > 0 ? width : screenWidthDp(context));
    }

    /**
     * The width given; the height is 15% of the width, from 50 to 90 dp.
     */
    private static AdSize getAdaptiveBanner(Context context, int width) {
        int height = Math.max(50, Math.min(90, Math.round(width * 0.15f)));
        return new AdSize(width, height, context.getResources().getConfiguration().orientation);
    }

    private static int screenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAdaptive() {
        return orientation != 0;
    }

    /**
     * A fixed size fits every orientation; an adaptive one only the one it was computed for.
     */
    public boolean isValidOrientation(int orientation) {
        return this.orientation == 0 || orientation == Configuration.ORIENTATION_UNDEFINED
                || this.orientation == orientation;
    }

    public int widthPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int heightPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height
                && ((AdSize) o).isAdaptive() == isAdaptive();
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "(" + width + ", " + height + ")";
    }
}
