package com.galtatix.homecloud.filemanager;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
