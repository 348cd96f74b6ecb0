// Plain stand-in for the distributed flow module's folder constants (com.adventnet.nfaee.util.NFAEEConstants).
package com.adventnet.nfaee.util;

import com.adventnet.nms.util.PureUtils;

/** Folders of the distributed flow module under the home. */
public final class NFAEEConstants {
    public static final String CONF_DIRECTORY = PureUtils.rootDir + "nfaee/conf";
    public static final String TEMP_DIRECTORY = PureUtils.rootDir + "nfaee/temp";
    public static final String RUN_TIME_CONF = PureUtils.rootDir + "nfaee/runtimeconf";

    private NFAEEConstants() {
    }
}
