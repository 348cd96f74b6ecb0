// Stand-in for the NMS platform's FileConstants (installation paths), written from its callers.
package com.adventnet.nms.util;

import java.io.File;

/**
 * Paths of the installation. All derive from the home (system property server.home) at class
 * load; folder constants end with a separator, since callers append names. FLUIDICV2_IMG_DIR is
 * relative to the home, as its caller prefixes PureUtils.rootDir.
 */
public class FileConstants {

    private static final String S = File.separator;
    private static final String HOME = PureUtils.withSeparator(PureUtils.home());

    public static final String CONF_DIR = HOME + "conf" + S;
    public static final String CONF_ACTUALDIR = CONF_DIR;
    public static final String CONF_APPLICATION_DIR = CONF_DIR + "OpManager" + S + "application" + S;
    public static final String BIN_DIR = HOME + "bin" + S;
    public static final String LIB_DIR = HOME + "lib" + S;
    public static final String HTML_DIR = HOME + "html" + S;
    public static final String ANCILLARY_DIR = HOME + "ancillary" + S;
    public static final String PATCH_DIR = HOME + "Patch" + S;
    public static final String REMOTE_PROBE_INSTALL_CONF_DIR = CONF_DIR + "OpManager" + S + "RemoteProbeInstall" + S;
    public static final String FLUIDICV2_IMG_DIR = "webclient" + S + "images" + S + "fluidicv2" + S;
    public static final String FIPS_LIB_JAR_FOLDER = LIB_DIR + "fips" + S;
    public static final String FIPS_TOOLS_FOLDER = HOME + "tools" + S + "fips" + S;
    public static final String POSTGRES_PROCESS_IDENTIFIER_PATH = HOME + "pgsql" + S;

    public static final String CUSTOMER_CONFIG_XML = CONF_DIR + "customer-config.xml";
    public static final String DBPARAMS_CONF = CONF_DIR + "database_params.conf";
    public static final String DEFAULTBRANDPROP_PROPERTIES = CONF_DIR + "DefaultBrandProps.properties";
    public static final String ITOM_CERTIFICATE_STORE_PROPS = CONF_DIR + "itom_certificate_store.properties";
    public static final String ITOM_CIPHER_PROPS = CONF_DIR + "itom_ciphers.properties";
    public static final String ITOM_FOS_CONF = CONF_DIR + "itom_fos.conf";
    public static final String MODULE_STARTSTOP_PROCESSORS_XML = CONF_DIR + "module_startstop-processors.xml";
    public static final String NOCSERVERDETAILS_XML = CONF_DIR + "OpManager" + S + "NOCServerDetails.xml";
    public static final String PRIMARYSERVER_PROPERTIES = CONF_DIR + "primaryserver.properties";
    public static final String STARTUP_PROPERTIES = CONF_DIR + "startup.properties";
    public static final String SYSTEM_PROPERTIES = CONF_DIR + "system_properties.conf";
    public static final String WRAPPER_CONF_FILE_NAME = "wrapper.conf";
    public static final String WRAPPER_CONF_FILE = CONF_DIR + WRAPPER_CONF_FILE_NAME;
    public static final String WRAPPER_UPDATE_SUCCESS_LCK = PATCH_DIR + "wrapper_update_success.lck";
    public static final String WRAPPER_UPDATE_FAILURE_LCK = PATCH_DIR + "wrapper_update_failure.lck";

    /** The Windows system folder (from SystemRoot) with a trailing separator; used by Windows-only branches. */
    public static final String WIN_SYS_ROOT = winSysRoot();

    private static String winSysRoot() {
        String root = System.getenv("SystemRoot");
        if (root == null || root.isEmpty()) {
            root = "C:\\Windows";
        }
        return root + "\\System32\\";
    }
}
