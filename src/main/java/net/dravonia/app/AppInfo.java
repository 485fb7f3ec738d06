/*
 * Holds the app's fixed constants: a log tag, the preferences file name, a release tag, a flag,
 * and three page addresses.
 */
package net.dravonia.app;

public interface AppInfo {
    public static final String    APP_BASE_URL          = "https://www.vendor.example/public/MicroBrowser/Android/";
    public static final String    COMPANY               = "ExampleVendor"; 
    public static final String    TAG                   = "MicroBrowser";
    public static final String    MB_APP_NAME 			= "MicroBrowser-ub";
    public static final String    COPYRIGHTS            = "(c) 2023 ExampleVendor GmbH";
    public static final String    PREF_FILE_NAME        = "preferences";
    /**
     * These addresses are built by appending a file name to the shared base address, so changing
     * the base moves all three together.
     */
    public static final String    MICROBROWSER_APP_URL        = APP_BASE_URL+"ub.html";
    public static final String    MICROBROWSER_APPINFO_URL    = APP_BASE_URL+"app.html";
    public static final String    MICROBROWSER_VERSION_URL    = APP_BASE_URL+"version.txt";
    public static final String    REL_TAG    			      	  = "ub";
    public static final boolean   IMMERSIVE_EN = false;
}
