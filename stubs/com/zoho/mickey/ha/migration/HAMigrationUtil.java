// Plain stand-in for the HA framework's PPM file list (com.zoho.mickey.ha.migration.HAMigrationUtil).
package com.zoho.mickey.ha.migration;

import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.XmlParser;
import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The relative paths the PPM ships or deletes: those of its context in &lt;home&gt;/Patch/inf.xml, the host's copy of the manifest. */
public final class HAMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(HAMigrationUtil.class.getName());
    private static final Set<String> FILES = new HashSet<>();

    private HAMigrationUtil() {
    }

    public static synchronized void loadPPMFileList(Properties props) throws Exception {
        FILES.clear();
        File infXml = new File(props.getProperty("home"), "Patch" + File.separator + "inf.xml");
        UpdateData context = new XmlParser(infXml.getPath()).getXmlData().getContextTable().get(props.getProperty("context"));
        for (FileGroup group : context.getContextVector()) {
            FILES.addAll(group.getJarNameVector());
            FILES.addAll(group.getFileNameVector());
            FILES.addAll(group.getDeletedFiles());
        }
        FILES.addAll(context.getFilesMarkedForDelete());
        LOGGER.log(Level.INFO, "HAMigrationUtil.loadPPMFileList() :: {0} files in {1}", new Object[]{FILES.size(), infXml});
    }

    public static synchronized boolean isExistInPPM(String relativePath) {
        boolean exists = FILES.contains(relativePath.replace('\\', '/'));
        LOGGER.log(Level.INFO, "HAMigrationUtil.isExistInPPM({0}) :: {1}", new Object[]{relativePath, exists});
        return exists;
    }
}
