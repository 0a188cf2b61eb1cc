package com.galronor.phonebooster;

import android.graphics.drawable.Drawable;

/**
 * One app in a list: its label, package and icon.
 */
public class ProcessInfo {
    public final String label;
    public final String packageName;
    public final Drawable icon;

    public ProcessInfo(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }
}
