// Plain stand-in for the flow module's credential handler (com.adventnet.netflow.credential.NFACredentialHandler): the scope is logged.
package com.adventnet.netflow.credential;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The flow module's authorization scopes; that module is not part of this project. */
public class NFACredentialHandler {
    private static final Logger LOGGER = Logger.getLogger(NFACredentialHandler.class.getName());
    private static final NFACredentialHandler INSTANCE = new NFACredentialHandler();

    public static NFACredentialHandler getInstance() {
        return INSTANCE;
    }

    public void addNFAAuthConfig(Long userId, boolean allScope, Long[] a, Long[] b, Long[] c, Long[] d, Long[] e) {
        LOGGER.log(Level.INFO, "NFA auth config of user {0}: all {1}, scopes {2} {3} {4} {5} {6}", new Object[]{userId, allScope,
            Arrays.toString(a), Arrays.toString(b), Arrays.toString(c), Arrays.toString(d), Arrays.toString(e)});
    }
}
