package com.adventnet.me.opmanager.operations.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.me.opmanager.operations.util.PostInvocationUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UpdateManagerUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Patch post-processing steps that remove or swap product-specific files and update server tables.
 * Most steps catch and log their own failures, so one failed step does not abort the rest.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor
{
    private static final Logger  LOGGER   = Logger.getLogger(OpmPatchPostProcessor.class.getName());

	private int              buildNumber;

	private void deleteProbeInstallers(final String productType) {
		try {
			OpmPatchPostProcessor.LOGGER.log(Level.INFO,"Entering deleteProbeInstallers");
			final List<String> filesDir = new ArrayList<String>();
			if (NmsUtil.getServerRole() == 1) {
				// Enterprise editions drop the NCM probe templates, and NCMEE drops the OPM ones.
				// Any other product type leaves the list empty and nothing is deleted.
				if (!productType.equals("Enterprise") && !productType.equals("OPMPLUSEnterprise")) {
					if (productType.equals("NCMEE")) {
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMProbe_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMProbe_MSSQL_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMNexusProbe_template.iss");
						filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "OPMNexusProbe_MSSQL_template.iss");
					}
				} else {
					filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "NCMProbe_template.iss");
					filesDir.add(FileConstants.REMOTE_PROBE_INSTALL_CONF_DIR + "NCMProbe_MSSQL_template.iss");
				}
				OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Going to delete the files" + filesDir.toString());
				if (!filesDir.isEmpty()) {
					for (final String file : filesDir) {
						// File.delete returns false for a file that is already absent, so a false
						// status here does not by itself mean a failure.
						OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Deleting file: " + file + " status = " + new File(file).delete());
					}

				}
			}
		} catch (final Exception e) {
			OpmPatchPostProcessor.LOGGER.log(Level.SEVERE, "Exception while deleting probe installer dir ", e);
		}
	}
	
	private void deletePNSFiles(final String proType)
	{
		// Matching here ignores case, unlike updateLicenseAgreement. So "NETFLOW" and "netflow"
		// both select this branch. A null proType throws here, because this method catches
		// nothing.
		if(proType.equalsIgnoreCase("netflow") || proType.equalsIgnoreCase("nfade"))
		{
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"OPM_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				// The OPM certificate is removed first so that the product-specific certificate
				// renamed below takes its name.
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"FWA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			renamePNSFile("NFA_APNS_Cert.p12","OPM_APNS_Cert.p12");
		}
		else if(proType.equalsIgnoreCase("firewall") || proType.equalsIgnoreCase("FWASTD") || proType.equalsIgnoreCase("FWADE"))
		{
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"OPM_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"NFA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			renamePNSFile("FWA_APNS_Cert.p12","OPM_APNS_Cert.p12");
		}
		else
		{
			// Any other product keeps OPM_APNS_Cert.p12 as it is and drops both product-specific
			// certificates.
			File pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"NFA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
			pnsFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+"FWA_APNS_Cert.p12");
			if(pnsFile.exists())
			{
				pnsFile.delete();
			}
		}
	}
	
	private void renamePNSFile(String oldFile, String newFile)
	{
		try
		{
			File oldPNSFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+oldFile);
			// If the source file is absent, nothing changes and any existing target file is kept.
			if(oldPNSFile.exists())
			{
				File newPNSFile = new File(PureUtils.rootDir+File.separator+"lib"+File.separator+newFile);
				if(newPNSFile.exists())
				{
					// The target is removed first because File.renameTo can fail on some platforms
					// when the destination already exists.
					newPNSFile.delete();
				}
				oldPNSFile.renameTo(newPNSFile);
				LOGGER.log(Level.INFO, oldFile+" renamed to "+newFile);
			}
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Error while renaming PNS file",e);
		}
	}

	private void executeTrapChanges()
	{
		try{

			File file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trapport.conf");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap filters file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.filters");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap parsers file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.parsers");
			if(file.exists())
			{
				file.delete();
			}
			//To delete trap forwarder file
			file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"trap.forwarder");
			if(file.exists())
			{
				file.delete();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	private void executeWLChanges()
	{
		try{

			//To delete WLCDiscovery.xml file
			File file = new File(PureUtils.rootDir  + File.separator+"conf"+File.separator+"OpManager"+File.separator+"do"+File.separator+"WLCDiscovery.xml");
			if(file.exists())
			{
				file.delete();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}

	/**
	 * Failures are printed and not rethrown, so callers never receive the declared exception.
	 */
	private void updateStatus(int status) throws Exception
	{
		try{
			UpdateQuery uq = new UpdateQueryImpl("ServerStatus");
			// No criteria is set on this query, so the update is not limited to a single
			// ServerStatus row.
			uq.setUpdateColumn("STATUS",status);
			RelationalAPI rel = RelationalAPI.getInstance();
			String updateQuery = rel.getDBAdapter().getSQLGenerator().getSQLForUpdate(uq.getTableName(),uq.getUpdateColumns(),uq.getCriteria());
			rel.execute(updateQuery);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void updateLicenseAgreement(final Properties prop)
	{
		// A missing property defaults to "" and matches no branch below. That case falls through
		// to the exception, which is only logged.
		final String productType = System.getProperty("proType", "");
		OpmPatchPostProcessor.LOGGER.log(Level.INFO,"Updating License Agreement");
		try
		{
			String sourceFile="";
			String destFile = "LICENSE_AGREEMENT";
			OpmPatchPostProcessor.LOGGER.log(Level.INFO, "Copying new License agreement for Product Type : " +productType);
			 // These comparisons are case-sensitive, so the product type must match these
			 // spellings exactly.
			 if(productType.equals("Essential") || productType.equals("Professional") || productType.equals("Enterprise") || productType.equals("OPMPLUS") || productType.equals("Standard"))
			 {
				sourceFile = "OPMLICENSE_AGREEMENT.txt";
			 }
			 else 
				if(productType.equals("FIREWALL") || productType.equals("FWADE") || productType.equals("FWASTD"))
				 {	
					sourceFile = "FWALICENSE_AGREEMENT.txt";
			}
				else if(productType.equals("NFADE") || productType.equals("NETFLOW"))
				 {
					sourceFile = "NFALICENSE_AGREEMENT.txt";
				 }
					else if(productType.equals("NCM") || productType.equals("NCMEE"))
					 {
						 sourceFile = "NCMLICENSE_AGREEMENT.txt";
					 }
					else if(productType.equals("OPUTILS"))
					{
						sourceFile = "OpUtilsLICENSE_AGREEMENT.txt";
					}
					else if(productType.equals("OPMPLUSEnterprise")){
						sourceFile = "OPMPLUSEE_LICENSE_AGREEMENT.txt";
					}
					else if(productType.equals("OPMMSP") || productType.equals("RMM")){
						sourceFile = "OPMMSPLICENSE_AGREEMENT.txt";
					}
					
			 if(sourceFile == null || sourceFile.isEmpty()){
					throw new Exception("Product Type is not configured in License Agreement update.");
				}
				// The new agreement is taken from the PreInstall backup taken by the update
				// manager and overwrites LICENSE_AGREEMENT under the root directory.
				this.copyFile(new File(UpdateManagerUtil.getBackUpDir()+File.separator+"PreInstall"+File.separator+"licenses"+File.separator+sourceFile), new File(PureUtils.rootDir+destFile));
		}
		catch(final Exception ex)
		{
			OpmPatchPostProcessor.LOGGER.log(Level.SEVERE,"Exception occured while updating license agreement ",ex);
		}
	}
	/*
	 * Stores the current build number in the BuildDetails table,
	 * adding the row if the table is empty.
	 */
	private void updateCurrentBuildDetails(final Properties prop)
	{
		try
		{
			final SelectQuery selectQuery = new SelectQueryImpl(new Table("BuildDetails"));
			selectQuery.addSelectColumn(new Column("BuildDetails", "*"));
			// The int build number is widened to Long, the type stored in CURRENT_BUILD_VERSION.
			final Long buildNumber = (long) PostInvocationUtil.getInstance().getCurrentBuildNumber(); 
			final DataObject dObject = DataAccess.get(selectQuery);
			if(dObject.isEmpty())
			{
				final DataObject dataObj = DataAccess.constructDataObject(); 
				final Row row = new Row("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", buildNumber);
				dataObj.addRow(row);
				DataAccess.add(dataObj);
			} else {
				// Only the first BuildDetails row is updated, even if the table holds more than
				// one.
				final Row row = dObject.getRow("BuildDetails");
				row.set("CURRENT_BUILD_VERSION", buildNumber);
				dObject.updateRow(row);
				DataAccess.update(dObject);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
}
