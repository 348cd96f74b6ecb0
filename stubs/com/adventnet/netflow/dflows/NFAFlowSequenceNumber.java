// Plain stand-in for the flow module's flow-table naming (com.adventnet.netflow.dflows.NFAFlowSequenceNumber).
package com.adventnet.netflow.dflows;

/** The flow data table of a router. */
public class NFAFlowSequenceNumber {
    private static final NFAFlowSequenceNumber INSTANCE = new NFAFlowSequenceNumber();

    public static NFAFlowSequenceNumber getInstance() {
        return INSTANCE;
    }

    public String getTableName(Long routerId) {
        return "DFlows_" + routerId;
    }
}
