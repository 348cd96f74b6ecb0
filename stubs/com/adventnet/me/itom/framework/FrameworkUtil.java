// Stand-in for the ITOM framework's FrameworkUtil (product identity), written from its callers.
package com.adventnet.me.itom.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Product identity of the installation, read once from the home's conf/product.conf: product
 * (OPM, OPMPLUS, RMM, FWA, FWADISTRIBUTED, NCM, NETFLOW, OPUTILS), product.id and
 * product.context (ints; 0 when absent).
 */
public class FrameworkUtil {

    private static final Properties PRODUCT = load();
    private static final String NAME = PRODUCT.getProperty("product", "").trim().toUpperCase(Locale.ENGLISH);

    public static boolean isOPM = NAME.equals("OPM");
    public static boolean isOPMPLUS = NAME.equals("OPMPLUS");
    public static boolean isRMM = NAME.equals("RMM");
    public static boolean isFWA = NAME.equals("FWA");
    public static boolean isFWADistributed = NAME.equals("FWADISTRIBUTED");
    public static boolean isNCM = NAME.equals("NCM");
    public static boolean isNetFlow = NAME.equals("NETFLOW");
    public static boolean isOpUtils = NAME.equals("OPUTILS");

    public static int getProductId() {
        return intValue("product.id");
    }

    public static int getProductContext() {
        return intValue("product.context");
    }

    private static int intValue(String key) {
        String value = PRODUCT.getProperty(key);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    private static Properties load() {
        Properties props = new Properties();
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        File file = new File(home, "conf" + File.separator + "product.conf");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return props;
    }
}
