// Plain stand-in for the configuration-management enterprise helper (com.adventnet.ncm.ncmee.NCMEEUtil): answers from the home's conf/product.conf.
package com.adventnet.ncm.ncmee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/** A valid enterprise configuration-management installation is one whose conf/product.conf names the product NCMEE. */
public class NCMEEUtil {
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidInstallation() {
        Properties props = new Properties();
        File conf = new File(System.getProperty("server.home", System.getProperty("user.dir")), "conf" + File.separator + "product.conf");
        try (InputStream in = new FileInputStream(conf)) {
            props.load(in);
        } catch (Exception e) {
            return false;
        }
        return "NCMEE".equalsIgnoreCase(props.getProperty("product"));
    }
}
