// Plain stand-in for the flow module's flow-table naming (com.adventnet.netflow.dflows.NFAFlowSequenceNumber).
package com.adventnet.netflow.dflows;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The flow data table of a router: DFlows_&lt;router id&gt;. */
public class NFAFlowSequenceNumber {
    private static final Logger LOGGER = Logger.getLogger(NFAFlowSequenceNumber.class.getName());
    private static final NFAFlowSequenceNumber INSTANCE = new NFAFlowSequenceNumber();

    public static NFAFlowSequenceNumber getInstance() {
        return INSTANCE;
    }

    public String getTableName(Long routerId) {
        LOGGER.log(Level.INFO, "NFAFlowSequenceNumber.getTableName({0})", routerId);
        return "DFlows_" + routerId;
    }
}
