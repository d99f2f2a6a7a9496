package de.valroto.chat;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "de.valroto.chat";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 48;
    public static final String VERSION_NAME = "0.110a";
    public static final String BASE_URL = "https://chat.example";
}
