// Plain stand-in for the application-monitoring plug-in's helper (com.adventnet.me.appmanager.AppManagerAuthUtil): answers from the home's AppManager folder.
package com.adventnet.me.appmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** The application-monitoring plug-in is installed when the home holds its AppManager folder. */
public class AppManagerAuthUtil {
    private static final AppManagerAuthUtil INSTANCE = new AppManagerAuthUtil();

    public static AppManagerAuthUtil getInstance() {
        return INSTANCE;
    }

    private static File folder() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")), "AppManager");
    }

    public static boolean isAppManagerInstalled() {
        return folder().isDirectory();
    }

    /** The buildnumber of the plug-in's conf/buildinfo.properties; null when it can't be read. */
    public String getAPMBuildNumber() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(folder(), "conf" + File.separator + "buildinfo.properties"))) {
            props.load(in);
        } catch (Exception e) {
            return null;
        }
        return props.getProperty("buildnumber");
    }
}
