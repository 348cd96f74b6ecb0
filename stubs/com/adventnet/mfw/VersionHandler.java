// Stand-in for the framework's VersionHandler, written from its callers.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Version of the installation: the buildnumber key of the home's conf/buildinfo.properties.
 * Loaded by class name, hence the public no-arg constructor.
 */
public class VersionHandler {

    public VersionHandler() {
    }

    public int getCurrentBuildNumber() throws IOException {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "buildinfo.properties"))) {
            props.load(in);
        }
        String build = props.getProperty("buildnumber");
        if (build == null) {
            throw new IOException("conf/buildinfo.properties has no buildnumber");
        }
        return Integer.parseInt(build.trim());
    }
}
