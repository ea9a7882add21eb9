package com.dordedex.snapcam;

/**
 * The build constants the code reads; VERSION_NAME matches android:versionName in the manifest.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.8";
}
