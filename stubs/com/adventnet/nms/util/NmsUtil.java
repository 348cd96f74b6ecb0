// Stand-in for the NMS platform's NmsUtil (server role, parameters, interfaces), written from its callers.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Server utilities. Server parameters come from conf/serverparameters.conf, the interfaces list
 * from conf/interfaces.conf, the HTTPS flag from the connectors of conf/server.xml.
 */
public class NmsUtil {

    private static final Logger LOGGER = Logger.getLogger(NmsUtil.class.getName());

    /** The server home (no trailing separator). */
    public static final String AIM_ROOT = PureUtils.home();

    private static final String SERVER_PARAMS_FILE = FileConstants.CONF_DIR + "serverparameters.conf";
    private static final String INTERFACES_FILE = FileConstants.CONF_DIR + "interfaces.conf";

    private static Properties serverParams;
    private static Integer serverRole;

    /** Re-reads conf/serverparameters.conf; a missing file gives no parameters. */
    public static synchronized void readServerParams() throws IOException {
        Properties props = new Properties();
        File file = new File(SERVER_PARAMS_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        serverParams = props;
    }

    /** A server parameter, or null when unset; reads the file on first use. */
    public static synchronized String getParameter(String name) throws IOException {
        if (serverParams == null) {
            readServerParams();
        }
        return serverParams.getProperty(name);
    }

    /** The interfaces list (conf/interfaces.conf); empty when missing or unreadable. */
    public static Properties loadInterfacesList() {
        Properties props = new Properties();
        File file = new File(INTERFACES_FILE);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "NmsUtil.loadInterfacesList() :: cannot read " + file, e);
            }
        }
        return props;
    }

    /** The role set last; before any set, from the serverRole entry of the interfaces list: 2 probe, 1 central, 0 standalone. */
    public static synchronized int getServerRole() {
        if (serverRole == null) {
            String impl = loadInterfacesList().getProperty("serverRole", "");
            serverRole = impl.endsWith(".InitializeProbe") ? 2 : impl.endsWith(".InitializeCentral") ? 1 : 0;
        }
        return serverRole;
    }

    public static synchronized void setServerRole(int role) {
        serverRole = role;
    }

    /** Whether a connector of conf/server.xml serves HTTPS (SSLEnabled or scheme https). */
    public static boolean isHttpsEnabled() {
        File serverXml = new File(FileConstants.CONF_DIR + "server.xml");
        if (!serverXml.exists()) {
            return false;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml);
            NodeList connectors = doc.getElementsByTagName("Connector");
            for (int i = 0; i < connectors.getLength(); i++) {
                Element connector = (Element) connectors.item(i);
                if ("true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) || "https".equalsIgnoreCase(connector.getAttribute("scheme"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "NmsUtil.isHttpsEnabled() :: cannot read " + serverXml, e);
        }
        return false;
    }
}
