// Stand-in for the ITOM framework's LinuxPermissionChecks, written from its callers.
package com.adventnet.me.itom.framework.security.linuxpermission;

import java.io.File;

/** Linux permission settings of the installation. */
public class LinuxPermissionChecks {

    /** Whether the home's conf/linux_permission.properties exists. */
    public static boolean isLinuxPropsFileExists() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home, "conf" + File.separator + "linux_permission.properties").exists();
    }
}
