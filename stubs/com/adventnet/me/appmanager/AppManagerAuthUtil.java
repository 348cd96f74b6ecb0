// Plain stand-in for the application-monitoring plug-in's helper (com.adventnet.me.appmanager.AppManagerAuthUtil): answers from the home's AppManager folder.
package com.adventnet.me.appmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The application-monitoring plug-in is installed when the home holds its AppManager folder. */
public class AppManagerAuthUtil {
    private static final Logger LOGGER = Logger.getLogger(AppManagerAuthUtil.class.getName());
    private static final AppManagerAuthUtil INSTANCE = new AppManagerAuthUtil();

    public static AppManagerAuthUtil getInstance() {
        return INSTANCE;
    }

    private static File folder() {
        return new File(System.getProperty("server.home", System.getProperty("user.dir")), "AppManager");
    }

    public static boolean isAppManagerInstalled() {
        boolean installed = folder().isDirectory();
        LOGGER.log(Level.INFO, "AppManagerAuthUtil.isAppManagerInstalled() :: {0}", installed);
        return installed;
    }

    /** The buildnumber of the plug-in's conf/buildinfo.properties; null when it can't be read. */
    public String getAPMBuildNumber() {
        Properties props = new Properties();
        File info = new File(folder(), "conf" + File.separator + "buildinfo.properties");
        try (InputStream in = new FileInputStream(info)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "AppManagerAuthUtil.getAPMBuildNumber() :: {0} can''t be read", info);
        }
        LOGGER.log(Level.INFO, "AppManagerAuthUtil.getAPMBuildNumber() :: {0}", props.getProperty("buildnumber"));
        return props.getProperty("buildnumber");
    }
}
