// Stand-in for the persistence framework's transaction manager (com.zoho.cp.TxMgr), written from its callers.
package com.zoho.cp;

/** Holds the transaction timeout in seconds; DataAccess applies it to its statements. */
public class TxMgr {
    private volatile int transactionTimeout;

    public void setTransactionTimeout(int seconds) {
        this.transactionTimeout = seconds;
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }
}
