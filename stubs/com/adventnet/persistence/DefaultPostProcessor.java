// Stand-in for the persistence framework's DefaultPostProcessor (the host's post-processor template), written from its subclass and the host stand-in.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's part of a patch post-processor. The host calls preInstall, installPatch and
 * postInstall(props, status) on install, preRevert and revertPatch on revert. This stand-in has
 * no data-dictionary engine: it sets up the install context, checks that the database answers
 * (unless skipStateValidation), loads the persistence configuration and logs each step.
 * Status codes: 1 ok, 9 failure (preRevert: no backup folder of the patch).
 */
public class DefaultPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

    public DefaultPostProcessor() {
    }

    public int preInstall(Properties props) throws Exception {
        LOGGER.log(Level.INFO, "DefaultPostProcessor.preInstall() :: patch {0} context {1}", new Object[]{props.getProperty("patchversion"), props.getProperty("context")});
        UpdateManagerUtil.initializeForInstall(props);
        if (!skipStateValidation()) {
            validateState();
        }
        return initMickeyAndApplyMedataDDChanges() ? 1 : 9;
    }

    /** Loads the persistence configuration and DB params; the meta data-dictionary step is marked done. */
    protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
        PersistenceInitializer.loadPersistenceConfigurations();
        PersistenceInitializer.loadDBParams();
        if (!Boolean.getBoolean("META_DD_XML_CHANGES_DONE")) {
            LOGGER.log(Level.INFO, "DefaultPostProcessor.initMickeyAndApplyMedataDDChanges() :: no meta data-dictionary changes in this stand-in; marking done");
            System.setProperty("META_DD_XML_CHANGES_DONE", "true");
        }
        return true;
    }

    /** Whether preInstall skips the database check. */
    protected boolean skipStateValidation() {
        return false;
    }

    private void validateState() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            if (!con.isValid(30)) {
                throw new IllegalStateException("The database does not answer");
            }
        }
        LOGGER.log(Level.INFO, "DefaultPostProcessor.validateState() :: database answers");
    }

    /** Applies the data-dictionary changes: creates each table of the schema stand-in (/schema.sql) that is missing. */
    public void installPatch(Properties props) throws Exception {
        LOGGER.log(Level.INFO, "DefaultPostProcessor.installPatch() :: patch {0} :: backup dir {1}", new Object[]{props.getProperty("patchversion"), UpdateManagerUtil.getBackUpDir()});
        String schema;
        try (java.io.InputStream in = DefaultPostProcessor.class.getResourceAsStream("/schema.sql")) {
            schema = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement exists = con.prepareStatement("SELECT to_regclass(?) IS NOT NULL");
             java.sql.Statement st = con.createStatement()) {
            for (String sql : schema.split(";")) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^CREATE TABLE (\\w+)").matcher(sql.strip());
                if (m.find()) {
                    exists.setString(1, m.group(1));
                    try (java.sql.ResultSet rs = exists.executeQuery()) {
                        if (rs.next() && !rs.getBoolean(1)) {
                            st.execute(sql);
                            LOGGER.log(Level.INFO, "DefaultPostProcessor.installPatch() :: created table {0}", m.group(1));
                        }
                    }
                }
            }
        }
    }

    /** The transaction timeout the host applies before installPatch; 0 is none. */
    public int getTransactionTimeoutInSeconds() {
        return 0;
    }

    public void postInstall(Properties props, int status) throws Exception {
        LOGGER.log(Level.INFO, "DefaultPostProcessor.postInstall() :: patch {0} :: status {1}", new Object[]{props.getProperty("patchversion"), status});
    }

    public int preRevert(Properties props) {
        UpdateManagerUtil.initializeForInstall(props);
        // The revert restores from the patch's backup folder: without it there is nothing to revert from.
        boolean backup = new java.io.File(UpdateManagerUtil.getServerDir(), UpdateManagerUtil.getBackUpDir()).isDirectory();
        LOGGER.log(Level.INFO, "DefaultPostProcessor.preRevert() :: patch {0} :: backup dir {1} :: exists {2}", new Object[]{props.getProperty("patchversion"), UpdateManagerUtil.getBackUpDir(), backup});
        return backup ? 1 : 9;
    }

    public void revertPatch(Properties props) throws Exception {
        LOGGER.log(Level.INFO, "DefaultPostProcessor.revertPatch() :: patch {0}", props.getProperty("patchversion"));
    }
}
