/*
 * Keeps the WhitelistedFiles table in step with files under the server home. Both public methods
 * first use folder to put the caller's directory into the stored form, with forward slashes and a
 * leading "/". They then use fileCriteria to match the row on that exact folder text and file
 * name. Last, checksum turns the folder back into a home-relative path for WhitelistScanUtil to
 * hash. The handler holds no state beyond its single instance.
 */
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.server.whitelist.util.WhitelistScanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The whitelisted files of the home: table WhitelistedFiles, one row per file with its folder
 * (FILEPATH, from the home, starting with "/"), FILENAME and CHECKSUM.
 */
public final class WhitelistHandler {

    private static final Logger LOGGER = Logger.getLogger(WhitelistHandler.class.getName());
    private static final WhitelistHandler INSTANCE = new WhitelistHandler();

    private WhitelistHandler() {
    }

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    /** Adds a file with its checksum; throws when the file is already listed. */
    public void addNewWhitelistedFile(String directory, String fileName, String status) throws Exception {
        String folder = folder(directory);
        Criteria criteria = fileCriteria(folder, fileName);
        DataObject existing = DataAccess.get("WhitelistedFiles", criteria);
        if (!existing.isEmpty()) {
            // The duplicate check throws IllegalStateException before any row is built, so an
            // existing row is never changed by this method.
            throw new IllegalStateException(folder + "/" + fileName + " is already whitelisted");
        }
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("WhitelistedFiles");
        row.set("FILEPATH", folder);
        row.set("FILENAME", fileName);
        // The checksum is read from disk before the add, so a missing or unreadable file throws
        // here and no row is written.
        row.set("CHECKSUM", checksum(folder, fileName));
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        // status is only written to the log; it is not stored in the table.
        LOGGER.log(Level.INFO, "WhitelistHandler.addNewWhitelistedFile() :: {0}/{1} added ({2})", new Object[]{folder, fileName, status});
    }

    /** Stores the file's current checksum. */
    public void updateWhitelistedFileChecksum(String directory, String fileName) throws Exception {
        String folder = folder(directory);
        UpdateQuery query = new UpdateQueryImpl("WhitelistedFiles");
        // The checksum is read when the query is built, so an unreadable file throws before any
        // update is sent.
        query.setUpdateColumn("CHECKSUM", checksum(folder, fileName));
        query.setCriteria(fileCriteria(folder, fileName));
        DataAccess.update(query);
        LOGGER.log(Level.INFO, "WhitelistHandler.updateWhitelistedFileChecksum() :: {0}/{1} updated", new Object[]{folder, fileName});
    }

    /**
     * Example: "conf\\tools" and "/conf/tools" both give "/conf/tools". A trailing slash is kept,
     * so "conf/tools/" gives "/conf/tools/", which does not equal a row stored as "/conf/tools".
     */
    private static String folder(String directory) {
        String folder = directory.replace('\\', '/');
        return folder.startsWith("/") ? folder : "/" + folder;
    }

    private static Criteria fileCriteria(String folder, String fileName) {
        return new Criteria(new Column("WhitelistedFiles", "FILENAME"), fileName, QueryConstants.EQUAL)
                .and(new Criteria(new Column("WhitelistedFiles", "FILEPATH"), folder, QueryConstants.EQUAL));
    }

    private static String checksum(String folder, String fileName) throws Exception {
        // Undoes folder: "/conf/tools" loses its leading "/" and takes the platform separator.
        // With "a.xml" this gives conf\tools\a.xml on Windows or conf/tools/a.xml elsewhere, which
        // WhitelistScanUtil resolves against the home.
        return WhitelistScanUtil.getInstance().getFileChecksum(folder.substring(1).replace('/', File.separatorChar) + File.separator + fileName);
    }
}
