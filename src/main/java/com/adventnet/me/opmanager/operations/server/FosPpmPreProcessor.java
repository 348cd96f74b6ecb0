/*
 * Gates the framework's pre-processing step on the isMickeyFosEnabled system property. When it is
 * not "true", install returns 1 without running the parent. Otherwise it sets two JVM-wide
 * properties and delegates to the parent install. Revert always delegates, then passes the
 * parent's status through the upgrade revert listener.
 */
package com.adventnet.me.opmanager.operations.server;

import com.adventnet.me.opmanager.operations.util.OpmPostInvocationUtil;
import com.adventnet.persistence.FOSPreProcessor;
import com.me.opmanager.migration.UpgradeBackupHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class FosPpmPreProcessor extends FOSPreProcessor {

	private static final Logger LOGGER = Logger.getLogger(FosPpmPreProcessor.class.getName());

	@Override
	public int install(Properties prop) {
		int status = 1;
		LOGGER.info("Entering FosPpmPreProcessor.install()");
		OpmPostInvocationUtil.writeToCSV("FosPpmPreProcessor.install() :: Started.");

		LOGGER.info("FosPpmPreProcessor :: isMickeyFosEnabled : " + System.getProperty("isMickeyFosEnabled"));

		// Proceed only if fos-itom is enabled
		if (!Boolean.getBoolean("isMickeyFosEnabled")) {
			OpmPostInvocationUtil.writeToCSV("FosPpmPreProcessor.install() :: Fos not enabled.");

			LOGGER.info("FosPpmPreProcessor :: FOS is not enabled in current setup. Hence skipping the fos ppm handling");
			return status;
		}

		// Both properties are set before super.install so the parent and later steps in the same
		// process can read them; nothing here clears them afterwards.
		System.setProperty("fos.isppm", "true");
		System.setProperty("skipOpmPreProcessor", "true");
		LOGGER.info("FosPpmPreProcessor :: proceeding to super.install");
		OpmPostInvocationUtil.writeToCSV("FosPpmPreProcessor.super.install() :: Started.");
		status =  super.install(prop);
		return status;
	}
	
	@Override
	public int revert(Properties props) {
		OpmPostInvocationUtil.writeToCSV("FosPpmPreProcessor.super.revert() :: Started.");
		int status =  super.revert(props);
		// The listener's return value, not the parent's, is what revert reports.
		status = UpgradeBackupHandler.upgradeRevertListener(status, FosPpmPreProcessor.class.getName());
		return status;
	}
}
