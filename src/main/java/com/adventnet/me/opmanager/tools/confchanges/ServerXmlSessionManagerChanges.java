/*
 * Upgrades a servlet container's conf/server.xml as one configuration change. updateChanges copies
 * the file to a backup location, parses it into a DOM, edits it and writes it back in place. The
 * edits add a session Manager element to the first Context under a Host, strip the reloadable
 * attribute from every such Context, and delete the first single sign-on Valve found directly
 * under a Host. If the edit step throws, the backup is copied back and the failure is rethrown as
 * a ConfUpgradeException. revertChanges runs the same restore on request, reading the backup from
 * the path that backupServerXml writes to.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.UpdateManagerUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerXmlSessionManagerChanges extends AbstractConfChanges {

    private static final Logger LOGGER = Logger.getLogger(ServerXmlSessionManagerChanges.class.getName());
    
    /**
     * Returns true only when the edits finished without an exception. A missing server.xml returns
     * false and takes no backup, and any edit failure ends in a ConfUpgradeException instead of a
     * false return.
     */
    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.updateChanges() :: Entered");
        boolean returnVal = false;
        // The working directory is the fallback root, and a non-null productHome overrides it. For
        // example, a productHome of /app/prod gives the target /app/prod/conf/server.xml.
        String rootDir = System.getProperty("user.dir");
        if (productHome != null) {
            rootDir = productHome.getAbsolutePath();
        }
        File serverXmlFile = new File(rootDir + File.separator + "conf" + File.separator + "server.xml");
        if(serverXmlFile.exists()){
            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.updateChanges() :: server.xml exists. Going to perform changes");
            // The backup is taken before any parsing, so the catch block below has a copy to
            // restore even when parsing itself fails.
            backupServerXml(serverXmlFile);
            try {
                doServerXmlAddChanges(serverXmlFile);
                LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.updateChanges() :: server.xml changes done successfully");
                returnVal = true;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "ServerXmlSessionManagerChanges.updateChanges() :: Exception occurred during updateChanges ", e);
                // The restore runs before the rethrow, so the caller sees the exception only after
                // the backup has been copied back.
                revertServerXML();
                throw new ConfUpgradeException("server.xml changes failed", e);
            }
        }else{
            LOGGER.log(Level.SEVERE, "ServerXmlSessionManagerChanges.updateChanges() :: server.xml does not exists. Hence, not going to perform any changes");
            returnVal = false;
        }
        return returnVal;
    }

    /**
     * Updates the given server.xml file with below changes
     * 1) Adds "Manager" tag to the first "Context"
     * 2) Removes "reloadable" attribute from "Context"
     * 3) Removes SingleSignOn valve from Host
     * 
     * @param serverXmlFile 
     * @throws Exception
     */
    private void doServerXmlAddChanges(File serverXmlFile) throws Exception {
        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: Entered server.xml modification");
        Document serverXmlDocument = null;
        serverXmlDocument = XmlUtil.parseXML(serverXmlFile);
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        
        // Records whether any of the three edits changed the DOM. The file is rewritten only when
        // this is true, so a server.xml without a matching Context, reloadable attribute or single
        // sign-on valve stays untouched on disk.
        Boolean isUpdated = false;
        try {
            // //Host/Context matches Context elements that are direct children of any Host, in
            // document order, so item(0) is the first such Context in the file.
            XPathExpression expr = xpath.compile("//Host/Context");
            NodeList nodeList = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
            Node node = nodeList != null ? nodeList.item(0) : null;
            Transformer xformer = null;
            if (node != null) {
                Element context = (Element) node;
                // Only the first Context gets a Manager, appended as its last child. Nothing
                // checks for an existing Manager, so running this twice on the same file appends a
                // second one.
                Element manager = serverXmlDocument.createElement("Manager");
                manager.setAttribute("className", "com.zoho.authentication.session.MESessionManager");
                manager.setAttribute("pathname", "");
                context.appendChild(manager);
                isUpdated = true;
                LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: Manager attributes appended successfully");
            } else {
                LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: No matching node available for //Host/Context");
            }
            
            // Every matched Context loses reloadable, including the one that just received the
            // Manager. When nothing matched, getLength() is zero and the loop does nothing.
            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node contextNode = nodeList.item(i);
                    if (contextNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element contextElement = (Element) contextNode;
                        if (contextElement.hasAttribute("reloadable")) {
                            contextElement.removeAttribute("reloadable");
                            isUpdated = true;
                            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: reloadable attribute removed from Context with path: " + contextElement.getAttribute("path"));
                        }
                    }
                }
            }

            // nodeList is reassigned to the Valve matches, so the Context list is no longer
            // reachable after this line.
            expr = xpath.compile("//Host/Valve");
            nodeList = (NodeList) expr.evaluate(serverXmlDocument, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node valve = nodeList.item(i);
                if (valve.getNodeType() == Node.ELEMENT_NODE) {
                    String className = ((Element) valve).getAttribute("className");
                    // The class name must match exactly. After the first removal the loop breaks,
                    // so if two Hosts each carry this valve, only the first in document order is
                    // removed.
                    if ("org.apache.catalina.authenticator.SingleSignOn".equals(className)) {
                        Node parent = valve.getParentNode();
                        if (parent != null) {
                            parent.removeChild(valve);
                            isUpdated = true;
                            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: " + className +" valve removed successfully.");
                            break;
                        }
                    } else {
                        // This logs once for each Valve element with any other class name, not
                        // once for the whole search.
                        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: No matching node available for //Host/Valve with className :org.apache.catalina.authenticator.SingleSignOn");
                    }
                }
            }
            
            // A default Transformer performs an identity transform: it serialises the edited DOM
            // over the original path without restructuring it. Whitespace and indentation follow
            // the transformer's defaults.
            if(isUpdated) {
                xformer = TransformerFactory.newInstance().newTransformer();
                xformer.transform(new DOMSource(serverXmlDocument), new StreamResult(new File(serverXmlFile.getAbsolutePath())));
            }
        } catch (Exception e) {
            // Logs and rethrows the same exception, leaving the restore to updateChanges.
            LOGGER.log(Level.SEVERE, "ServerXmlSessionManagerChanges.doServerXmlAddChanges() :: Exception occurred during server.xml update ", e);
            throw e;
        }
    }

    /**
     * Takes the backup of server.xml to UpdateManagerUtil.getBackUpDir() + 
     * File.separator + "conf" + File.separator + "server.xml_bkp"
     * 
     * @param serverXmlFile
     */
    private void backupServerXml(File serverXmlFile) {
        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.backupServerXml() :: Taking backup of server.xml file");
        // The relative path conf/server.xml_bkp under getBackUpDir() must stay identical to the
        // one in revertServerXML, which reads this copy back.
        File destPath = new File(UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "server.xml_bkp");
        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.backupServerXml() :: Copying files from {0} to {1} ", new Object[]{serverXmlFile.getAbsolutePath(), destPath.getAbsolutePath()});
        OpmPostInvocationUtil.getInstance().copyFile(serverXmlFile.getAbsolutePath(), destPath.getAbsolutePath());
        LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.backupServerXml() :: server.xml file backup taken successfully");
    }

    /**
     * Restores server.xml from the backup [UpdateManagerUtil.getBackUpDir() + 
     * File.separator + "conf" + File.separator + "server.xml_bkp"] 
     * if the backup exists.
     * 
     */
    private void revertServerXML() {
        File backupServerXmlFile = new File(UpdateManagerUtil.getBackUpDir() + File.separator + "conf" + File.separator + "server.xml_bkp");
        // With no backup file, the restore is only logged and skipped, so revertChanges and the
        // failure path never fail for lack of a backup.
        if(backupServerXmlFile.exists()) {
            // The restore target is built from PureUtils.rootDir, not from the productHome
            // argument used in updateChanges.
            File serverXmlFile = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "server.xml");
            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.revertServerXML() :: Copying server.xml from {0} to {1} ", new Object[]{backupServerXmlFile.getAbsolutePath(), serverXmlFile.getAbsolutePath()});
            OpmPostInvocationUtil.getInstance().copyFile(backupServerXmlFile.getAbsolutePath(), serverXmlFile.getAbsolutePath());
            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.revertServerXML() :: server.xml reverted successfully.");
        } else {
            LOGGER.log(Level.INFO, "ServerXmlSessionManagerChanges.revertServerXML() :: Backup server.xml does not exists. Hence skipping revert.");
        }
    }

    @Override
    public boolean isNodeUpdated() {
        return true;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        // Uses the same restore as the failure path in updateChanges.
        revertServerXML();
    }
}
