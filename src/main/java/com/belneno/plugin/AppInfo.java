/*
 * Carries the label, icon, package name and version of an APK as mutable fields, each with a plain
 * getter and setter. Nothing is checked or derived, so a field read before its setter runs yields
 * null, or 0 for the version code.
 */
package com.belneno.plugin;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private Drawable mAppIcon;
    private String mAppName;
    private String mPackageName;
    private String mVersionName;
    /**
     * Integer version code, kept apart from the display string in mVersionName.
     */
    private int mVersionCode;

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.mAppIcon = appIcon;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public void setVersionName(String versionName) {
        this.mVersionName = versionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setVersionCode(int versionCode) {
        this.mVersionCode = versionCode;
    }
}
