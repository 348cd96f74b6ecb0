// Plain stand-in for the configuration-management enterprise helper (com.adventnet.ncm.ncmee.NCMEEUtil): answers from the product identity and server role.
package com.adventnet.ncm.ncmee;

import com.adventnet.me.itom.framework.FrameworkUtil;
import com.adventnet.nms.util.NmsUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A valid enterprise installation is the configuration-management product running as central (1) or probe (2). */
public class NCMEEUtil {
    private static final Logger LOGGER = Logger.getLogger(NCMEEUtil.class.getName());
    private static final NCMEEUtil INSTANCE = new NCMEEUtil();

    public static NCMEEUtil getInstance() {
        return INSTANCE;
    }

    public boolean isValidInstallation() {
        boolean valid = FrameworkUtil.isNCM && NmsUtil.getServerRole() != 0;
        LOGGER.log(Level.INFO, "NCMEEUtil.isValidInstallation() :: {0}", valid);
        return valid;
    }
}
