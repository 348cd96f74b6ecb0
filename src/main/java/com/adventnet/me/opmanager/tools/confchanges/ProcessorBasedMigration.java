/*
 * Runs a list of other conf-change processors as one step of a configuration upgrade. entries
 * reads the conf-file list named by the node into ConfNode entries. processor loads each entry's
 * class by name and builds it through its no-argument constructor. updateChanges and revertChanges
 * hand each entry, with the same folders, to its own processor. Install reads the home's list;
 * revert passes the backup folder, so a list kept there wins.
 */
package com.adventnet.me.opmanager.tools.confchanges;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.nms.tools.confchanges.AbstractConfChanges;
import com.adventnet.nms.tools.confchanges.ConfNode;
import com.adventnet.nms.tools.confchanges.ConfUpgradeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration-change migration run by processors. The node names a list of conf changes,
 * relative to the home (conf/OpManager/conf-files.xml):
 * {@code <conf-files><conf-file url="conf/server.xml" processor="a.ConfChangesClass"/></conf-files>}.
 * Install runs each processor's updateChanges in the listed order, revert each revertChanges in
 * reverse order, reading the list kept in the backup folder when there is one. Without a node or
 * home there is no list, so nothing runs.
 */
public class ProcessorBasedMigration extends AbstractConfChanges {

    private static final Logger LOGGER = Logger.getLogger(ProcessorBasedMigration.class.getName());

    public ProcessorBasedMigration() {
    }

    @Override
    public boolean updateChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        List<ConfNode> entries = entries(node, productHome, null);
        boolean changed = false;
        for (ConfNode entry : entries) {
            LOGGER.log(Level.INFO, "ProcessorBasedMigration.updateChanges() :: {0}", entry);
            // |= does not short-circuit, so every processor runs even after one has reported a
            // change, and the result is true if any did. A processor that throws stops the loop,
            // and changes made by earlier processors stay in place.
            changed |= processor(entry).updateChanges(entry, productConfHome, productHome, backupDir);
        }
        return changed;
    }

    @Override
    public void revertChanges(ConfNode node, File productConfHome, File productHome, File backupDir) throws ConfUpgradeException {
        List<ConfNode> entries = entries(node, productHome, backupDir);
        // Reversing undoes the steps in the opposite order to install, so the last entry installed
        // is the first reverted.
        Collections.reverse(entries);
        for (ConfNode entry : entries) {
            LOGGER.log(Level.INFO, "ProcessorBasedMigration.revertChanges() :: {0}", entry);
            // A failure here stops the remaining reverts and propagates to the caller.
            processor(entry).revertChanges(entry, productConfHome, productHome, backupDir);
        }
    }

    /** The conf-file entries of the node's list: the backup folder's copy if any, else the home's. */
    private static List<ConfNode> entries(ConfNode node, File productHome, File backupDir) throws ConfUpgradeException {
        List<ConfNode> entries = new ArrayList<>();
        if (node == null || node.getFileName() == null || productHome == null) {
            LOGGER.log(Level.INFO, "ProcessorBasedMigration :: no conf-files list given, nothing to migrate");
            return entries;
        }
        File listFile = new File(productHome, node.getFileName());
        // The backup copy is used only when it exists there as a regular file; otherwise the
        // home's copy is read.
        if (backupDir != null && new File(backupDir, node.getFileName()).isFile()) {
            listFile = new File(backupDir, node.getFileName());
        }
        if (!listFile.isFile()) {
            LOGGER.log(Level.INFO, "ProcessorBasedMigration :: {0} does not exist, nothing to migrate", listFile);
            return entries;
        }
        try {
            NodeList children = XmlUtil.parseXML(listFile).getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only direct children of the root named conf-file count; text, comments and
                // elements nested deeper are skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE && "conf-file".equals(child.getNodeName())) {
                    Element element = (Element) child;
                    entries.add(new ConfNode(element.getAttribute("url"), element.getAttribute("processor")));
                }
            }
        } catch (Exception e) {
            // Any read or parse failure becomes a ConfUpgradeException naming the list file.
            throw new ConfUpgradeException("Cannot read " + listFile, e);
        }
        LOGGER.log(Level.INFO, "ProcessorBasedMigration :: {0} lists {1}", new Object[]{listFile, entries});
        return entries;
    }

    private static AbstractConfChanges processor(ConfNode entry) throws ConfUpgradeException {
        try {
            // A class that cannot be loaded, has no no-argument constructor or is not an
            // AbstractConfChanges ends in the catch below, since ClassCastException is also an
            // Exception. A new instance is made for each entry, so entries share no processor
            // state.
            return (AbstractConfChanges) Class.forName(entry.getProcessorClass()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new ConfUpgradeException("Cannot create the processor of " + entry, e);
        }
    }
}
