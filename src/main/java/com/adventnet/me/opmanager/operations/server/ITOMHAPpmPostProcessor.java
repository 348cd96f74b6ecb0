/*
 * Runs after the parent HA post-processor during patch install and revert, and adds node-sync
 * flags to the FOSParams table. Without the isMickeyHAEnabled system property, install only does
 * local cleanup and returns 1. With it, install stops the tray icon, may regenerate a self-signed
 * certificate and runs the parent install. Only if the parent returns 1 does it insert FOSParams
 * rows, chosen by build number, edition, node role and multi-node mode. Node roles come from the
 * FOS conf file, which is read once and cached in fosConfProps.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.me.opmanager.certificate.CertificateUtil;
import com.adventnet.me.opmanager.certificate.OPMCertificateManager;
import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.me.opmanager.server.util.ExePpmCommonUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.me.opmanager.migration.UpgradeBackupHandler;
import com.zoho.mickey.ha.HAHelper;
import com.zoho.mickey.ha.migration.HAPostProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ITOMHAPpmPostProcessor extends HAPostProcessor {

    private static final Logger LOGGER = Logger.getLogger(ITOMHAPpmPostProcessor.class.getName());
    /**
     * Holds the FOS conf file once the first loadFOSProperties call has filled it; it stays null
     * until then, so read it directly only after that call.
     */
    private Properties fosConfProps = null;

    @Override
    public int install(Properties props) {
        LOGGER.log(Level.INFO, "Entering ITOMHAPpmPostProcessor.install()");
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.install() :: Started.");

        LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.install() :: isMickeyHAEnabled : {0}", Boolean.getBoolean("isMickeyHAEnabled"));

        // Proceed only if Failovers are enabled
        if (!Boolean.getBoolean("isMickeyHAEnabled")) {
            OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.install() :: Mickey FOS is not enabled in current setup.");

            LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.install() :: HA is not enabled in current setup. Hence skipping the HA ppm POST handling");
            if(Boolean.getBoolean("isPPM")) {
            	OpmPostInvocationUtil.getInstance().cleanUpTrayIconBackup();
            	ExePpmCommonUtil.getInstance().checkAndDeleteProgressFile();
            }
            OpmPostInvocationUtil.getInstance().renameUpdatedChanges(false);
            OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.install() :: Completed.");
            // On this non-HA path the parent install never runs. The backup audit-log folder under
            // the home property is copied to home/logs/ppm_auditlogs before returning 1.
            OpmPostInvocationUtil.copyAuditLogs(props.getProperty("home") + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs", props.getProperty("home") + File.separator + "logs" + File.separator + "ppm_auditlogs");
            return 1;
        }
        
        // A missing mode property makes Boolean.valueOf return false, so the progress message
        // shows only when mode is "true", ignoring case.
        if (Boolean.valueOf(props.getProperty("mode"))) {
            // Replicating files to failover setup..
            UpdateManagerUtil.updateInstallUIProgress(99, "", "Replicating files to failover setup..");
        }
        

        // trayIcon stop
        OpmPostInvocationUtil.getInstance().trayIcon("stop");
        // Runs before super.install; its errors are logged inside and never stop the install.
        regenerateSelfSignedCertificate();
        
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.super.install() :: Started.");
        // The FOSParams writes below depend on this being 1. Any other value skips them, but the
        // tray icon is still started and the value is returned unchanged.
        int returnVal = super.install(props);
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.super.install() :: Completed.");
        
        LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.install() :: super.install returnVal :: {0}", returnVal);

        if (1 == returnVal) {

            // Called so that fosConfProps is filled; the multi-node branch below reads that field
            // directly.
            loadFOSProperties();
            // An unset or non-numeric baseBuildNumber counts as a newer build, so the build-gated
            // steps below are skipped.
            int baseBuildNumber = Integer.getInteger("baseBuildNumber", Integer.MAX_VALUE);
            // Adding subnet mask parameter in FOSParams table if virtual IP is enabled
            if (baseBuildNumber < 128551 ){
                if (isVirtualIPEnabled()) {
                    String subNetMask = loadFOSProperties().getProperty("publicIP.netmask", "255.255.255.0");
                    addToFosParams("SUBNET_MASK", subNetMask);
                }
            }

            // Handle tray icon synchronization
            handleTrayIconSync();

            // For conf files
            addToFosParams("CONF_UPDATE_IN_PRIMARY", "true");
            addToFosParams("CONF_UPDATE_IN_SECONDARY", "true");

            // For service name and wrapper files
            String edition = System.getProperty("proType");
            // Only these exact, case-sensitive edition values count; an unset proType matches
            // neither.
            boolean isOPMPLUS = (edition != null) && (edition.equals("OPMPLUS") || edition.equals("OPMPLUSEnterprise"));
            // For example, baseBuildNumber 128600 skips the subnet-mask step because it is not
            // below 128551. It still runs the wrapper changes here for a matching edition because
            // it is below 128720. An unset value skips both.
            if (isOPMPLUS && baseBuildNumber < 128720) {
                OpmPostInvocationUtil.getInstance().wrapperChange("r"); //  No I18N
                OpmPostInvocationUtil.getInstance().updateWrapperConfForNexusUpgrade();
                OpmPostInvocationUtil.getInstance().wrapperChange("i");  // No I18N
                addToFosParams("SERVICE_NAME_UPDATE_IN_PRIMARY", "true");
                addToFosParams("SERVICE_NAME_UPDATE_IN_SECONDARY", "true");
            }

            if (Boolean.getBoolean("isMickeyMultiNodeHAEnabled")) {
                LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.install() :: Mickey Multi Node architecture is enabled. Adding FOSParams for Mickey Multi Node as well");
                addToFosParams("CONF_UPDATE_IN_DR_PRIMARY", "true");
                // The DR secondary flags are added only when fos.dr.secondary.server is non-empty
                // in the conf file, while the DR primary flag above is always added in multi-node
                // mode.
                if (fosConfProps.getProperty("fos.dr.secondary.server") != null && !fosConfProps.getProperty("fos.dr.secondary.server").isEmpty()) {
                    addToFosParams("CONF_UPDATE_IN_DR_SECONDARY", "true");
                    if (isOPMPLUS && baseBuildNumber < 128720) {
                        addToFosParams("SERVICE_NAME_UPDATE_IN_DR_PRIMARY", "true");
                        addToFosParams("SERVICE_NAME_UPDATE_IN_DR_SECONDARY", "true");
                    }
                }
                // isSmartUpgrade is read from the process environment, not from system properties,
                // and is compared ignoring case.
                if ("true".equalsIgnoreCase(System.getenv("isSmartUpgrade"))) {
					cleanupHAMigrationEntries();
				}
            } else {
                LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.install() :: Not adding FOSParams for Mickey Multi Node.");
            }

            // Runs the same cleanup as the non-HA path, in the opposite order, only after a
            // successful parent install.
            if(Boolean.getBoolean("isPPM")) {
            	ExePpmCommonUtil.getInstance().checkAndDeleteProgressFile();
            	OpmPostInvocationUtil.getInstance().cleanUpTrayIconBackup();
            }
            OpmPostInvocationUtil.getInstance().renameUpdatedChanges(false);
        }

        // trayIcon start
        OpmPostInvocationUtil.getInstance().trayIcon("start");
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.install() :: Completed.");
        OpmPostInvocationUtil.copyAuditLogs(props.getProperty("home") + File.separator + "Patch" + File.separator + "12_9_Migration_Backup" + File.separator + "ppm_auditlogs", props.getProperty("home") + File.separator + "logs" + File.separator + "ppm_auditlogs");
        return returnVal;
    }

	/**
	 * Regenerates certificates only when HTTPS is enabled and the current certificate is reported
	 * as self-signed. Any exception, including one from the self-signed check, is logged at INFO
	 * and swallowed.
	 */
	private void regenerateSelfSignedCertificate() {
		if (!NmsUtil.isHttpsEnabled()) {
		    LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.regenerateSelfSignedCertificate() :: Skipping this as https is not enabled.");
		    return;
        }
        try {
			Boolean selfSigned = CertificateUtil.getInstance().isSelfSigned();
			LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.regenerateSelfSignedCertificate() :: isHTTPS :: selfSigned :: " + selfSigned);
			if (selfSigned) {
				OPMCertificateManager.getInstance().generateSelfSignedCerts();
                LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.regenerateSelfSignedCertificate() :: success.");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.regenerateSelfSignedCertificate() :: Error Occurred while regenerating certificate ", e);
		}
	}

	/**
	 * Inserts one positional row of (ID, name, value) per call, over a RelationalAPI connection
	 * that try-with-resources closes. The insert computes the new ID itself as the current maximum
	 * ID plus one. Failures are logged and not rethrown, so callers cannot tell whether the row
	 * was written.
	 */
	private void addToFosParams(String paramName, String paramValue) {
        LOGGER.log(Level.INFO, "addToFosParams() :: paramName  [" + paramName +"] paramValue [" +paramValue +"]"); // No I18N
        String insertQuery = "INSERT INTO FOSParams VALUES ((SELECT MAX(ID)+1 from FOSParams), ?,?)";
		try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement insertPS = con.prepareStatement(insertQuery)
        ) {
            insertPS.setString(1, paramName);
            insertPS.setString(2, paramValue);
            insertPS.execute();
            LOGGER.log(Level.INFO, "addToFosParams() :: ParamName : [" + paramName + "] , ParamValue : [" + paramValue +"] added successfully. "); // No I18N
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "addToFosParams() :: Error occured : ", e);
		}
        
    }
    
    /**
     * Unlike install, this HA check asks HAHelper instead of reading a system property. Revert
     * returns 1 without calling the parent when HA is off, and 9 when the check throws. Otherwise
     * the tray icon is stopped around super.revert, and the result is whatever the upgrade revert
     * listener returns.
     */
    @Override
    public int revert(Properties props) {
        LOGGER.log(Level.INFO, "Entering ITOMHAPpmPostProcessor.revert()");
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.revert() :: Started.");
    	// Proceed only if Failovers are enabled
    	try {
            if (!HAHelper.isHAEnabled()) {
                OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.revert() :: Mickey FOS is not enabled in current setup.");
    
                LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.revert() :: HA is not enabled in current setup. Hence skipping the POST  revert HA ppm handling");
                return 1;
            }
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.revert() :: Exception in checking if failover is enabled : revert");
			return 9;
		}
        
        OpmPostInvocationUtil.getInstance().trayIcon("stop");
        
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.super.revert() :: Started.");
        int returnVal = super.revert(props);
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.super.revert() :: Completed.");

        OpmPostInvocationUtil.getInstance().trayIcon("start");
        OpmPostInvocationUtil.writeToCSV("ITOMHAPpmPostProcessor.revert() :: Completed.");
        returnVal = UpgradeBackupHandler.upgradeRevertListener(returnVal, ITOMHAPpmPostProcessor.class.getName());
        
        return returnVal;
    }
    
    /**
     * Returns the cached object when present, so the file is read at most once per instance, even
     * if that read failed. A missing file or a load error leaves an empty Properties, where every
     * lookup gives null or its default.
     */
    private Properties loadFOSProperties() {
        if (fosConfProps != null) {
            return fosConfProps;
        }
        fosConfProps = new Properties();
        File propsFile = new File(FileConstants.ITOM_FOS_CONF);
        if (propsFile.exists()) {
            try (FileInputStream fs = new FileInputStream(propsFile)) {
                fosConfProps.load(fs);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.loadFOSProperties() :: Error occured.", e);
            }
        }
        return fosConfProps;
    }

    
    
    /**
     * Boolean.parseBoolean accepts only "true", ignoring case, so a missing or other value gives
     * false.
     */
    private boolean isVirtualIPEnabled() {
        boolean isVirtualIPEnabled = false;
        Properties itomFosConfProps = loadFOSProperties();
        isVirtualIPEnabled = Boolean.parseBoolean(itomFosConfProps.getProperty("publicIP.enabled", "false"));
        LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.isVirtualIPEnabled() :: isVirtualIPEnabled :: {0}",isVirtualIPEnabled);
        return isVirtualIPEnabled;
    }
    
    /**
     * Deletes the IS_MIGRATION_NEEDED and MIGRATION_PROPERTIES keys over a direct JDBC connection
     * from getConnection, closed in finally. Errors are logged and swallowed.
     */
    private void cleanupHAMigrationEntries() {
    	Connection conn = null;
    	try {
			conn = getConnection();

			// Delete entries from HADRNodeProperties
			String sql = "DELETE FROM HADRNODEPROPERTIES WHERE [KEY] IN ('IS_MIGRATION_NEEDED', 'MIGRATION_PROPERTIES')";
			// KEY is bracket-quoted by default; when isPgsql is set, the plain name is used
			// because PostgreSQL does not accept bracket quoting.
			if(Boolean.getBoolean("isPgsql")) {
				sql = "DELETE FROM HADRNODEPROPERTIES WHERE KEY IN ('IS_MIGRATION_NEEDED', 'MIGRATION_PROPERTIES')";
			}
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				int affectedRows = ps.executeUpdate();
				LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.cleanupHAMigrationEntries() :: Number of rows deleted :: {0}", affectedRows);
			}

		} catch (Exception e) {
            LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.cleanupHAMigrationEntries() :: Error occurred while cleaning up HA migration entries ", e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "ITOMHAPpmPostProcessor.cleanupHAMigrationEntries() :: Exception occurred while closing the connection ", e);
				}
			}
		}
	}

    /**
     * Loads persistence configuration and DB params, then reads the driver, URL and credentials
     * from the DBPARAMS_CONF file and opens a fresh DriverManager connection, which the caller
     * must close. Failures inside the try are rethrown wrapped; errors from the two loader calls
     * propagate unchanged.
     */
    private Connection getConnection() throws Exception {
        Connection conn = null;
        LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.getConnection() :: Loading configurations for DB Connection");
        PersistenceInitializer.loadPersistenceConfigurations();
        PersistenceInitializer.loadDBParams();
        try {
            DBParamsParser dbParams = DBParamsParser.getInstance(new File(FileConstants.DBPARAMS_CONF));
            Class.forName(dbParams.getDriverName());
            conn = DriverManager.getConnection(dbParams.getURL(), dbParams.getUserName(), dbParams.getPassword());
            LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.getConnection() :: Configurations loaded and connection available");
        } catch (Exception e) {
            throw new Exception("ITOMHAPpmPostProcessor.getConnection() :: Exception occurred while trying to get connection from server ", e);
        }
        return conn;
    }

    /**
     * Compares the conf file's ipaddr, ignoring case, with fos.primary.server and then with a
     * non-empty fos.dr.primary.server; a match with either counts as primary. The DR match returns
     * early, so the log line below is skipped in that case. Exceptions propagate to
     * handleTrayIconSync.
     */
    private boolean isPrimary() {
    	Properties itomFosConfProps = loadFOSProperties();
        String currentServer = itomFosConfProps.getProperty("ipaddr");
        boolean isPrimary =  itomFosConfProps.getProperty("fos.primary.server").equalsIgnoreCase(currentServer);
        if(!isPrimary) {
        	String drPrimaryServer = itomFosConfProps.getProperty("fos.dr.primary.server");
			if (drPrimaryServer != null && !drPrimaryServer.isEmpty() &&
					drPrimaryServer.equalsIgnoreCase(currentServer)) {
				return true;
			}
        }
        LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.isPrimary() :: isPrimary :: {0}",isPrimary);
        return isPrimary;
        
    }
    
	/**
	 * True when ipaddr matches, ignoring case, a non-empty DR primary or DR secondary entry; null
	 * or empty entries never match.
	 */
	private boolean isDRServer() {
		Properties itomFosConfProps = loadFOSProperties();
		String currentServer = itomFosConfProps.getProperty("ipaddr");
		String drPrimaryServer = itomFosConfProps.getProperty("fos.dr.primary.server");
		if (drPrimaryServer != null && !drPrimaryServer.isEmpty() && drPrimaryServer.equalsIgnoreCase(currentServer)) {
			return true;
		}
		String drSecondaryServer = itomFosConfProps.getProperty("fos.dr.secondary.server");
		if (drSecondaryServer != null && !drSecondaryServer.isEmpty() &&
				drSecondaryServer.equalsIgnoreCase(currentServer)) {
			return true;
		}
		return false;
	}

	/**
	 * Without multi-node mode, a primary flags SECONDARY and any other node flags PRIMARY. In
	 * multi-node mode, each branch flags every role except the current node's own. For example,
	 * the DR primary is both primary and DR, so it flags SECONDARY, PRIMARY and DR_SECONDARY,
	 * while a plain secondary flags PRIMARY, DR_PRIMARY and DR_SECONDARY. Any exception is logged
	 * and the remaining flags are skipped.
	 */
	private void handleTrayIconSync() {
		try {
            LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.handleTrayIconSync :: Going to check and add sync tray icon props for HA setup");
			if (isPrimary()) {
				addToFosParams("SYNC_TRAYICON_IN_SECONDARY", "true");
				if (Boolean.getBoolean("isMickeyMultiNodeHAEnabled")) {
					if (isDRServer()) {
						addToFosParams("SYNC_TRAYICON_IN_PRIMARY", "true");
						addToFosParams("SYNC_TRAYICON_IN_DR_SECONDARY", "true");
					} else {
						addToFosParams("SYNC_TRAYICON_IN_DR_PRIMARY", "true");
						addToFosParams("SYNC_TRAYICON_IN_DR_SECONDARY", "true");
					}
				}
			} else {
				addToFosParams("SYNC_TRAYICON_IN_PRIMARY", "true");
				if (Boolean.getBoolean("isMickeyMultiNodeHAEnabled")) {
                    if (isDRServer()) {
						addToFosParams("SYNC_TRAYICON_IN_DR_PRIMARY", "true");
						addToFosParams("SYNC_TRAYICON_IN_SECONDARY", "true");
					} else {
						addToFosParams("SYNC_TRAYICON_IN_DR_PRIMARY", "true");
						addToFosParams("SYNC_TRAYICON_IN_DR_SECONDARY", "true");
					}
				}
			}
            LOGGER.log(Level.INFO, "ITOMHAPpmPostProcessor.handleTrayIconSync :: added sync tray icon props");
		} catch (Exception e) {
            LOGGER.log(Level.SEVERE, "ITOMHAPpmPostProcessor.handleTrayIconSync :: Skipping as its OPM Probe or MSP Probe", e);
		}
	}
}
