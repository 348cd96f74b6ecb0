/*
 * Adds and deletes ADAuthConfig rows, one row for each auth id under a domain, filter, type and
 * module.
 */
package com.manageengine.opmanager.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Authorization configurations of Active Directory domains (table ADAuthConfig: one row per
 * domain, filter, type, module and id).
 */
public final class ADCredentialHandler {

    private static final ADCredentialHandler INSTANCE = new ADCredentialHandler();

    private ADCredentialHandler() {
    }

    public static ADCredentialHandler getInstance() {
        return INSTANCE;
    }

    /** Adds the configuration of a domain and filter for a type and module, with its ids. */
    public void addADAuthConfig(Long domainID, long filterID, int type, int module, Long[] ids) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        // One row is built per id and all are added in one call at the end. Duplicate ids give
        // duplicate rows, and a null array throws NullPointerException before anything is added.
        for (Long id : ids) {
            Row row = new Row("ADAuthConfig");
            row.set("DOMAIN_ID", domainID);
            row.set("FILTER_ID", filterID);
            row.set("TYPE", type);
            row.set("MODULE", module);
            row.set("AUTH_ID", id);
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
    }

    /** Deletes the configurations of a domain and filter for a type. */
    public void deleteADAuthConfig(Long domainID, long filterID, int type) throws Exception {
        // MODULE is not in the criteria, so matching rows of every module for that domain, filter
        // and type are removed.
        DataAccess.delete("ADAuthConfig", new Criteria(new Column("ADAuthConfig", "DOMAIN_ID"), domainID, QueryConstants.EQUAL)
                .and(new Criteria(new Column("ADAuthConfig", "FILTER_ID"), filterID, QueryConstants.EQUAL))
                .and(new Criteria(new Column("ADAuthConfig", "TYPE"), type, QueryConstants.EQUAL)));
    }
}
