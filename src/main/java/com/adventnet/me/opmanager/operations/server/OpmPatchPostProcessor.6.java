package com.adventnet.me.opmanager.operations.server;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Edits the JVM settings in both conf/wrapper.conf and conf/wrapper_linux.conf under the server
 * directory, and prepares permissions for a PostgreSQL migration. Each edit reads the whole file,
 * changes matching lines, and writes it back.
 */
public class OpmPatchPostProcessor extends DefaultPostProcessor
{
    private static final Logger LOGGER = Logger.getLogger(OpmPatchPostProcessor.class.getName());

	/**
	 * this function was added in order to increase the java heap size in wrapper.conf
	 */
	private void updateHeapSizeInWrapperConf()
	{
        String proName = System.getProperty("proType");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Product Name = {0}", proName);
        // Runs only for RMM or OPMMSP, matched ignoring case, and only on server role 1. A missing
        // proType matches nothing.
        if((("RMM".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1) || ("OPMMSP".equalsIgnoreCase(proName) && NmsUtil.getServerRole() == 1)))
		{
			try
			{
	            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

	            String serverHome =UpdateManagerUtil.getServerDir();

                LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: serverHome [ {0} ]", serverHome);

				// Both files are attempted, and a missing file is skipped. If the first update
				// throws, the second file is not attempted.
				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateWrapperConf(windowsWrapperConfFile);

				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateWrapperConf(linuxWrapperConfFile);

	            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateHeapSizeInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
			}
			catch(Exception e)
			{
                LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf : ",e);
			}
		}
		
	}
	
	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateWrapperConf(File wrapperConfFile) throws Exception
	{
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				// The whole file is read into memory before writeIntoFile opens it, because
				// opening a FileWriter truncates the file.
				String presentContent = readWrapperFile(wrapperConfFile);

                StringBuilder cpAdd = new StringBuilder(presentContent);

				writeIntoFile(wrapperConfFile, new String(cpAdd));
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	private String readWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            // Only an exact, trimmed "wrapper.java.maxmemory=1024" is changed. Any other value
	            // is kept, so a second run makes no change. The replacement line has no
	            // indentation.
	            if(line.trim().equals("wrapper.java.maxmemory=1024"))
				{
	            	line = "wrapper.java.maxmemory=2048";
				}
				// Every line, including the last, is written back ending in "\n", whatever
				// separator the file had.
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}

	/**
	 * Replaces the entire file with the content, using the platform default charset.
	 */
	private void writeIntoFile(File f, String content) throws IOException
	{
		FileWriter fw = null;
		BufferedWriter bw = null;
		try
		{
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			bw.write(content);
		}
		finally
		{
			if(bw != null)
			{
				bw.close();
			}
			if(fw != null)
			{
				fw.close();
			}
		}
	}
	
	/**
	 * This method is added to update the Metaspace MaxSize parameter in wrapper.conf
	 */
	private void updateMetaspaceMaxSizeInWrapperConf() {
		//Updating the MetaSpace size for the following product types.
		String productType = System.getProperty("proType");
        LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Product Type = {0}", productType);
		// The first five product types must match case exactly. OPMMSP and RMM match ignoring
		// case.
		if("Essential".equals(productType)
				|| "Professional".equals(productType)
				|| "OPMPLUS".equals(productType)
				|| "Enterprise".equals(productType)
				|| "OPMPLUSEnterprise".equals(productType)
				|| "OPMMSP".equalsIgnoreCase(productType)
                || "RMM".equalsIgnoreCase(productType)){
			try {
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

				String serverHome =UpdateManagerUtil.getServerDir();
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: serverHome [ {0} ]", serverHome);
		
				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateMetaInWrapperConf(windowsWrapperConfFile);
		
				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateMetaInWrapperConf(linuxWrapperConfFile);
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.updateMetaspaceMaxSizeInWrapperConf() :: Exception occurred while updating the wrapper.conf : ",e);
			}
		}
	}

	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateMetaInWrapperConf(File wrapperConfFile) throws Exception
	{
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaInWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				String presentContent = readMetaFromWrapperFile(wrapperConfFile);

                StringBuilder cpAdd = new StringBuilder(presentContent);

				writeIntoFile(wrapperConfFile, new String(cpAdd));
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateMetaInWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	/**
	 * Rewrites the MaxMetaspaceSize line. The last character of its value is taken as a unit and
	 * dropped before parsing.
	 */
	private String readMetaFromWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            if(line.trim().contains("MaxMetaspaceSize="))
	            {
					// The line is trimmed before any check, so a matching line is written back
					// without its leading whitespace even when the parse fails.
					line=line.trim();
	            	LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.readMetaFromWrapperFile() :: Current MaxMetaspaceSize line - "+line);
	            	// The prefix keeps everything up to and including the last '=', so only the
	            	// final value is swapped. For example,
	            	// "wrapper.java.additional.7=-XX:MaxMetaspaceSize=256m" has the prefix
	            	// "wrapper.java.additional.7=-XX:MaxMetaspaceSize=" and the size "256", and
	            	// becomes "...MaxMetaspaceSize=320m".
	            	String prefix=line.substring(0,line.lastIndexOf("=")+1);
	            	// value between '=' and the trailing unit character
	            	String currentSize=line.substring(line.lastIndexOf("=")+1,line.length()-1);
	            	try
	            	{
	            		int currentValue=Integer.parseInt(currentSize);
	            		// Only values from 256 to 319 are raised to 320m. A value of 320 or more
	            		// is left as it is, so running this again changes nothing. A unitless
	            		// "256" parses as 25 and is not raised.
	            		if(currentValue>=256 && currentValue < 320)
	            			line=prefix+"320m";
	            	}catch(Exception ex)
	            	{
						LOGGER.log(Level.SEVERE, "OpmPatchPostProcessor.readMetaFromWrapperFile() :: Exception occurred while parsing current MetaSpace. Hence proceeding with existing value ",ex);
	            	}
	            }
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}

	/**
	 * This method is added to remove the log4j-1.2-api-2.17.2.jar line in wrapper.conf
	 */
	private void updateLog4jInWrapperConf() {
			// Unlike the heap and metaspace updates, this runs for every product type.
			try {
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: Going to make product specific changes in wrapper.conf file");

				String serverHome =UpdateManagerUtil.getServerDir();
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: serverHome [ {0} ]", serverHome);
		
				File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();
				updateLog4jWrapperConf(windowsWrapperConfFile);
		
				File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();
				updateLog4jWrapperConf(linuxWrapperConfFile);
		
				LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jInWrapperConf() :: Product specific changes in wrapper.conf file done successfully.");
		
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf  OpmPatchPostProcessor.updateLog4jInWrapperConf : ",e);
			}
	}

	/*
	 * Methods for updating the wrapper.conf
	 */
	private void updateLog4jWrapperConf(File wrapperConfFile) throws Exception
	{
		if(wrapperConfFile.exists())
		{
			String fileName = wrapperConfFile.getName();

            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jWrapperConf() :: Going to update fileName [ {0} ]", fileName);

			try (InputStream wrapperStream = new FileInputStream(wrapperConfFile))
            {

				String presentContent = readLog4jWrapperFile(wrapperConfFile);

                StringBuilder cpAdd = new StringBuilder(presentContent);

				writeIntoFile(wrapperConfFile, new String(cpAdd));
			}
		}
		else
		{
            LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateLog4jWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});
		}
	}

	/**
	 * Returns the file content without the lines naming log4j-1.2-api-2.17.2.jar.
	 */
	private String readLog4jWrapperFile(File f) throws IOException
	{
        StringBuilder content = new StringBuilder();
		try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr))
		{
			String line = "";
			while((line = br.readLine()) != null)
			{
	            // Any line containing the jar name is dropped, including commented-out lines.
	            if(line.trim().contains("log4j-1.2-api-2.17.2.jar"))
	            {
	            	continue;
	            }
				content.append(line);
				content.append("\n");
			}
		}
		return content.toString();
	}
	
	/**
	 * The change is made to remove the concurrent.jar  in the java wrapper.conf file
	 */
	private void updateConcurrentInWrapperConf() {  
		// Runs for every product type. Both files share one try, so a failure on wrapper.conf
		// skips wrapper_linux.conf.
		try {         
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Going to make product specific changes in wrapper.conf file");    
		    String serverHome =UpdateManagerUtil.getServerDir();         
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: serverHome [ {0} ]", serverHome);   
		    File windowsWrapperConfFile = Paths.get(serverHome, "conf", "wrapper.conf").toFile();       
		    updateConcurrentInWrapperConf(windowsWrapperConfFile);   
		    File linuxWrapperConfFile = Paths.get(serverHome, "conf", "wrapper_linux.conf").toFile();       
		    updateConcurrentInWrapperConf(linuxWrapperConfFile);   
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Product specific changes in wrapper.conf file done successfully."); 
		} catch (Exception e) {         
		    LOGGER.log(Level.SEVERE, "Exception occurred while updating the wrapper.conf  OpmPatchPostProcessor.updateLog4jInWrapperConf : ",e);
		        } 
		}   
	
	/*
	 * Methods for updating the wrapper.conf 
	 */    
	private void updateConcurrentInWrapperConf(File wrapperConfFile) throws Exception {   
		if(wrapperConfFile.exists()) {         
		    String fileName = wrapperConfFile.getName();     
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: Going to update fileName [ {0} ]", fileName); 
		        
		    try (InputStream wrapperStream = new FileInputStream(wrapperConfFile)) {       
		        String presentContent = readConcurrentWrapperFile(wrapperConfFile);      
		        StringBuilder cpAdd = new StringBuilder(presentContent);     
		        writeIntoFile(wrapperConfFile, new String(cpAdd));
		        }       
	        }else { 
		    LOGGER.log(Level.INFO, "OpmPatchPostProcessor.updateConcurrentInWrapperConf() :: {0} is not present in the location {1}, hence skipping the updation.",new Object[] {wrapperConfFile.getName(), wrapperConfFile.getAbsolutePath()});  
	        }  
	    }

	private String readConcurrentWrapperFile(File f) throws IOException { 
	    StringBuilder content = new StringBuilder();
	    try(FileReader fr = new FileReader(f); BufferedReader br = new BufferedReader(fr)) {   
		String line = "";    
		while((line = br.readLine()) != null) {    
		    // Any line containing this text is dropped, including lines for other jars whose names
		    // end in "concurrent.jar".
		    if(line.trim().contains("concurrent.jar")) {  
		    continue;   
		}   
		content.append(line);  
		content.append("\n");   
		}  
	    }
	    return content.toString();
	    }


	private void doUmaskChangesforPGMigration(Properties p) { 
	    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
	    // An absent property means false.
	    boolean isPGMigrationApplicable = Boolean.getBoolean("pg.migration.applicable");   
	    LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: isPGMigrationApplicable :: {0}",isPGMigrationApplicable);   
	    if (!isPGMigrationApplicable) {
		LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: skipping doUmaskChangesforPGMigration as PG migration is not applicable");
		return;
		}
	        
	    // Nothing is done on Windows, or when db.home is unset.
	    if (!OSCheckUtil.isWindows()) {   
		if(!isValidUmask(p)) {       
		    if(System.getProperty("db.home") != null) {             
		        String ext_confPath = Paths.get(System.getProperty("db.home"),"ext_conf").toString();
		        LOGGER.log(Level.INFO, "doUmaskChangesforPGMigration() :: Proceeding to change the ownership & permission for the directory : {0}",ext_confPath);
		        // Runs only when the umask check returned false.
		        changeDirOwnershipAndPermission(ext_confPath, "postgres", "postgres", "700", true);     
		    }   
		}     
	    }  
	     
	}

	/**
	 * Returns true when the check is disabled or the database is not a bundled PostgreSQL.
	 * Otherwise it returns true only for a umask of 22 or less. Any failure returns false, and the
	 * caller then changes ownership of ext_conf. The patch folder permission check runs first, as
	 * a side effect.
	 */
	private boolean isValidUmask(Properties patchProps)   
	{    
	    if(Boolean.getBoolean("disable.umask.check")) {         
		LOGGER.log(Level.WARNING, "isValidUmask() :: Skipping umask check");
		return true;
	    }
	     
	    // Both isPgsql and isStartDBServer must be "true" for the umask to be examined.
	    if(!Boolean.getBoolean("isPgsql") || !Boolean.getBoolean("isStartDBServer")) {         
		LOGGER.log(Level.WARNING, "isValidUmask() :: Skipping umask check since it's not a bundled postgres DB");
		return true;
	    }  
	    String homeDir = System.getProperty("server.home");
	    try{    
		checkAndUpdatePatchPermission(homeDir, patchProps);
		
		LOGGER.log(Level.INFO, "isValidUmask() :: Proceeding to get the umask");       
                List<String> commandList = new ArrayList<>();        
		commandList.add("umask");     
		Process umaskProcess = null;     
		Process bashProcess = null;      
		BufferedReader br = null;       
		BufferedReader br1 = null;      
		String ipStream = "";       
		try {          
		    try {
		    ProcessBuilder processBuilder = new ProcessBuilder(commandList); 
		    umaskProcess = processBuilder.start();      
		    // The result of the timed wait is not checked. The first output line is read either
		    // way.
		    umaskProcess.waitFor(60, TimeUnit.SECONDS);        
		    br = new BufferedReader(new InputStreamReader(umaskProcess.getInputStream()));        
		    ipStream = br.readLine();     
		        }catch (Exception e) {       
		            LOGGER.log(Level.WARNING, "isValidUmask() :: Exception occurred w.r.t umask command :: {0} ", e.getMessage());
		            
		            LOGGER.log(Level.INFO, "isValidUmask() :: Proceeding with bash umask");
		            List<String> bashCommandList = new ArrayList<>();            
		            bashCommandList.add("bash");           
		            bashCommandList.add("-c");          
		            bashCommandList.add("umask");       
		            try {                      
		        	ProcessBuilder bashProcessBuilder = new ProcessBuilder(bashCommandList);            
		                bashProcess = bashProcessBuilder.start();           
		                bashProcess.waitFor(60, TimeUnit.SECONDS);               
		                br1 = new BufferedReader(new InputStreamReader(bashProcess.getInputStream()));                
		                ipStream = br1.readLine();        
		        }catch (Exception ex1) {               
		            LOGGER.log(Level.SEVERE, "isValidUmask() :: Exception occurred w.r.t batch umask command :: ",ex1);
		            }        
		        }      
		LOGGER.log(Level.INFO, "isValidUmask() :: ipStream :: {0}",ipStream);     
		// the umask digits are parsed and compared as a decimal number
		int umask = Integer.parseInt(ipStream);       
		LOGGER.log(Level.INFO,    "isValidUmask() :: umask :: {0}",umask);       
		if(umask <= 22){           
		    LOGGER.log(Level.INFO, "isValidUmask() :: umask is valid :: Proceeding to upgrade");
		        }              
		else {         
		    LOGGER.log(Level.WARNING,  "isValidUmask() :: umask value {0} set for this process might limit the permissions for newly created files and folders during the upgrade process.", (Object) umask);
		            }       
		return umask <= 22;     
		} catch (Exception e) {         
		LOGGER.log(Level.SEVERE,"isValidUmask() :: Exception occurred w.r.t umask command :: ", e);
		   } finally {          
		        // The readers are closed and the processes destroyed on every path, whichever
		        // command was used.
		        try {        
		    if(br1 != null) {           
		        br1.close();        
		          }         
		     }   
		          catch (Exception e) {        
		LOGGER.log(Level.SEVERE,"isValidUmask() :: Exception occurred while closing buffered reader :: ",e);
		        }     
		      if(bashProcess != null) {          
			  bashProcess.destroy();         
		      }          
		      try {         
		          if(br != null) {              
			      br.close();    
		          }           
		      }           
		      catch (Exception e) {              
			  LOGGER.log(Level.SEVERE,    "isValidUmask() :: Exception occurred while closing buffered reader :: ",e);
		      }            
		      if(umaskProcess != null) {              
			      umaskProcess.destroy();           
		      } 
		  }    
		} catch (Exception e) {        
		LOGGER.log(Level.SEVERE,  "isValidUmask() :: Exception occurred while checking umask :: ", e);
		    } 
	 return false; 
	} 
	/*
	 *  Used to check the directory permission and update the permission if needed. 
	 */
	private void checkAndUpdatePatchPermission(String homeDir, Properties patchProps) { 
	    if(Boolean.getBoolean("disable.patch.permission.check")) {      
		LOGGER.log(Level.WARNING, "checkAndUpdatePatchPermission() :: Skipping patch folder permission check");
		return;      
	    }     
	    
	    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to perform patch folder permission check.");    
	    boolean isReqPermissionAvailable = false;    
	    // Missing "patchversion" or "context" properties become the text "null" in this path. The
	    // permission read then throws, and the folders are reset.
	    String patchDirectory = homeDir+File.separator+"Patch"+File.separator+patchProps.getProperty("patchversion")+File.separator+      patchProps.getProperty("context")+File.separator;   
	    try {    
		// With NOFOLLOW_LINKS, a symbolic link's own permissions are read rather than its
		// target's. On a file system without POSIX attributes this throws, and the permissions
		// count as not present.
		Set<PosixFilePermission> patchDirPermissions = Files.getPosixFilePermissions(new File(patchDirectory).toPath(),     LinkOption.NOFOLLOW_LINKS);     
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: patchDirPermissions :: {0}",patchDirPermissions);
		Set<PosixFilePermission> requiredPermissions = new HashSet<>();    
		requiredPermissions.add(PosixFilePermission.OWNER_WRITE);    
		requiredPermissions.add(PosixFilePermission.OWNER_READ);       
		requiredPermissions.add(PosixFilePermission.OWNER_EXECUTE);   
		requiredPermissions.add(PosixFilePermission.OTHERS_READ);         
		requiredPermissions.add(PosixFilePermission.OTHERS_EXECUTE);   
		requiredPermissions.add(PosixFilePermission.GROUP_READ);        
		requiredPermissions.add(PosixFilePermission.GROUP_EXECUTE);   
		// The required set is rwxr-xr-x. After removeAll it holds only the bits that are missing,
		// so extra bits such as group write do not matter.
		requiredPermissions.removeAll(patchDirPermissions);    
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: requiredPermissions after verification :: {0}",requiredPermissions);
		if(requiredPermissions.isEmpty()) {     
		    isReqPermissionAvailable = true;       
		    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Required permission for patch folder are available.");
		         }
		    }catch (Exception e) {     
		LOGGER.log(Level.SEVERE,   "checkAndUpdatePatchPermission() :: Exception occurred while checking patch folder permission :: ",e);
		} 
	    LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: isReqPermissionAvailable :: {0}",isReqPermissionAvailable);
	    // The folders are reset in this order: the backup directory if its property is set, then
	    // the patch version folder, then the Patch root. These paths read "patchversion" from
	    // system properties, while the check above reads it from patchProps.
	    if(!isReqPermissionAvailable) {    
		if(System.getProperty("12.9.mig.bkp.dir") != null) {    
		   LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for directory {0}",System.getProperty("12.9.mig.bkp.dir"));
		   updateFolderPermission(new File(homeDir + File.separator+ "Patch"+ File.separator+ System.getProperty("12.9.mig.bkp.dir")), true);      
		    }    
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for directory {0}",System.getProperty("patchversion"));
		updateFolderPermission(new File(homeDir + File.separator+ "Patch"+ File.separator+ System.getProperty("patchversion")), false);      
		LOGGER.log(Level.INFO, "checkAndUpdatePatchPermission() :: Going to reset permission for /Patch directory");
		updateFolderPermission(new File(homeDir + File.separator+ "Patch"), false);      
		}   
	} 
    }
