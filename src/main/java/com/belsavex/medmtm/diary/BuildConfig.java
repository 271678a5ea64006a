package com.belsavex.medmtm.diary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.belsavex.medmtm.diary";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.5.1080";
    public static final int VERSION_CODE = 59;
}
