// Plain stand-in for the failover framework's constants (com.adventnet.me.itom.framework.fos.FOSConstants).
package com.adventnet.me.itom.framework.fos;

/** Failover constants. */
public class FOSConstants {

    /** Where the file-sync details live, relative to the home, and what is always mirrored (the build and the shared database settings; not itom_fos.conf, whose ipaddr is per node). */
    public static class FileSyncDetails {
        public static final String DETAILS_PROP_FILE = "conf/fos_filesync_details.properties";
        public static final String FAILURE_DETAILS_PROP_FILE = "conf/fos_filesync_failure_details.properties";
        public static final String[] MANDATORY_FILES_TO_BE_MIRRORED = {"conf/buildinfo.properties", "conf/database_params.conf"};
        public static final String ROBOCOPY_PATH = "C:\\Windows\\System32\\Robocopy.exe";
    }
}
