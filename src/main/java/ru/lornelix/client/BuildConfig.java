package ru.lornelix.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.quadaren.client";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 318;
    public static final String VERSION_NAME = "3.18";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE = "2026-09-10";
    public static final String LORNELIX_URL = "portal.vehicle-check.example";
    public static final String COMPANY_URL = "office.vehicle-check.example";
}
