// Stand-in for the persistence framework's bootstrap (com.adventnet.persistence.PersistenceInitializer), written from its callers.
package com.adventnet.persistence;

import com.adventnet.nms.util.FileConstants;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Persistence configuration: the configuration elements (name, value) of conf/persistence-configurations.xml,
 * overridden by those of conf/customer-config.xml; DB properties from a database_params.conf file.
 */
public final class PersistenceInitializer {
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static Properties configurations;
    private static Properties dbParams;

    private PersistenceInitializer() {
    }

    public static synchronized void loadPersistenceConfigurations() throws Exception {
        Properties props = new Properties();
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        for (String path : new String[]{home + File.separator + "conf" + File.separator + "persistence-configurations.xml", FileConstants.CUSTOMER_CONFIG_XML}) {
            File file = new File(path);
            if (file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList list = factory.newDocumentBuilder().parse(file).getElementsByTagName("configuration");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    props.setProperty(e.getAttribute("name"), e.getAttribute("value"));
                }
            }
        }
        configurations = props;
    }

    public static synchronized String getConfigurationValue(String name) throws Exception {
        loadPersistenceConfigurations();
        return configurations.getProperty(name);
    }

    public static Properties getDBProps(String paramsFile) throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(paramsFile)) {
            props.load(in);
        }
        return props;
    }

    public static synchronized void loadDBParams() throws Exception {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        dbParams = getDBProps(home + File.separator + "conf" + File.separator + "database_params.conf");
        LOGGER.log(Level.INFO, "DB params loaded for {0}", dbParams.getProperty("url"));
    }

    /** The database server is not started by this stand-in, so there is nothing to stop: the loaded params are dropped. */
    public static synchronized void stopDB() {
        dbParams = null;
        LOGGER.log(Level.INFO, "PersistenceInitializer.stopDB()");
    }
}
