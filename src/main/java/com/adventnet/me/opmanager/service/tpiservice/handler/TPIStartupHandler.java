/*
 * Runs a data move at start-up: for each stored integration service, it copies the REOPEN_DAYS
 * property into a process-ticket row unless the service already has one. Each service is checked
 * and written on its own, so running it again adds nothing for services already moved.
 */
package com.adventnet.me.opmanager.service.tpiservice.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Start-up work of the third-party integration service.
 */
public final class TPIStartupHandler {

    private static final Logger LOGGER = Logger.getLogger(TPIStartupHandler.class.getName());

    private TPIStartupHandler() {
    }

    /**
     * Reopen-days migration: each integration service's REOPEN_DAYS property (table TPIProps)
     * becomes its row in the process-ticket table (TPIProcessTicket). Services that already have
     * a row, or no such property, are left as they are.
     */
    public static void updateProcessTicketTable() throws Exception {
        DataObject services = DataAccess.get("TPISettings", null);
        Iterator<Row> it = services.getRows("TPISettings");
        while (it.hasNext()) {
            Long tpiId = it.next().getLong("ID");
            // A service with any process-ticket row is skipped, which keeps repeated start-ups
            // from adding duplicates.
            if (!DataAccess.get("TPIProcessTicket", new Criteria(new Column("TPIProcessTicket", "TPIID"), tpiId, QueryConstants.EQUAL)).isEmpty()) {
                continue;
            }
            DataObject props = DataAccess.get("TPIProps", new Criteria(new Column("TPIProps", "TPIID"), tpiId, QueryConstants.EQUAL)
                    .and(new Criteria(new Column("TPIProps", "PROPERTY"), "REOPEN_DAYS", QueryConstants.EQUAL)));
            if (props.isEmpty()) {
                continue;
            }
            Row ticket = new Row("TPIProcessTicket");
            ticket.set("TPIID", tpiId);
            // Only the first matching property row is used, and its text is trimmed and parsed, so
            // " 7 " gives 7. Text that is not a whole number throws NumberFormatException, which
            // stops the loop; services handled before it keep their new rows.
            ticket.set("REOPENDAYS", Integer.valueOf(props.getFirstRow("TPIProps").getString("VALUE").trim()));
            DataObject dobj = DataAccess.constructDataObject();
            dobj.addRow(ticket);
            // Each row is added in its own call, not in one batch with the others.
            DataAccess.add(dobj);
            LOGGER.log(Level.INFO, "TPIStartupHandler.updateProcessTicketTable() :: {0}", ticket);
        }
    }
}
