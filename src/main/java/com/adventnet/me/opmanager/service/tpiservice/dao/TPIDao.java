/*
 * Maps TPISettings objects to and from rows of the TPISettings table, keyed by product name
 * through byName. getTPISerivce copies a row's columns into a new object. addTPIService and
 * updateTPIService both write through fill, which sets every column except ID from the object. A
 * round trip carries the same fields both ways, with the permission objects written as their text.
 */
package com.adventnet.me.opmanager.service.tpiservice.dao;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.service.tpiservice.model.TPISettings;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stored settings of the third-party integration services (table TPISettings).
 */
public final class TPIDao {

    private static final TPIDao INSTANCE = new TPIDao();

    private TPIDao() {
    }

    public static TPIDao getInstance() {
        return INSTANCE;
    }

    /** The stored settings of a product, or null. */
    public TPISettings getTPISerivce(String productName) throws Exception {
        // Only the first row matching the product name is used; further rows with the same name
        // are ignored.
        DataObject dobj = DataAccess.get("TPISettings", byName(productName));
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("TPISettings");
        TPISettings settings = new TPISettings(row.getString("PRODUCTNAME"));
        settings.setId(row.getLong("ID"));
        settings.setServerURL(row.getString("SERVERURL"));
        settings.setUserName(row.getString("USERNAME"));
        settings.setPassword(row.getString("PASSWORD"));
        settings.setApikey(row.getString("APIKEY"));
        settings.setOpmHostURL(row.getString("OPMHOSTURL"));
        settings.setAppinstanceid(row.getString("APPINSTANCEID"));
        settings.setAsset_permission(row.getString("ASSET_PERMISSION"));
        settings.setUser_permission(row.get("USER_PERMISSION"));
        settings.setIncident_permission(row.get("INCIDENT_PERMISSION"));
        // A null STATUS becomes 0 instead of failing the unboxing into the int field.
        Integer status = row.getInt("STATUS");
        settings.setStatus(status == null ? 0 : status);
        // Anything but a stored Boolean true, null included, reads as false.
        settings.setConsentStatus(Boolean.TRUE.equals(row.get("CONSENTSTATUS")));
        settings.setLastUpdatedTime(row.get("LASTUPDATEDTIME"));
        return settings;
    }

    /** Stores new settings and returns them as stored. */
    public TPISettings addTPIService(TPISettings settings) throws Exception {
        DataObject dobj = DataAccess.constructDataObject();
        Row row = new Row("TPISettings");
        // The ID comes from the caller's object and may be null. It is read back from the row
        // after the add, and the same object is returned with that ID set.
        row.set("ID", settings.getId());
        fill(row, settings);
        dobj.addRow(row);
        DataAccess.add(dobj);
        settings.setId(row.getLong("ID"));
        return settings;
    }

    /** Writes the settings over the stored row of the same product name. */
    public void updateTPIService(TPISettings settings) throws Exception {
        DataObject dobj = DataAccess.get("TPISettings", byName(settings.getProductName()));
        if (dobj.isEmpty()) {
            // A product name with no stored row is an error here; this method never adds a row.
            throw new Exception("No stored settings for " + settings.getProductName());
        }
        Row row = dobj.getFirstRow("TPISettings");
        // fill writes every column, nulls included, so fields the caller left unset erase the
        // stored values. ID is not touched and keeps identifying the row.
        fill(row, settings);
        dobj.updateRow(row);
        DataAccess.update(dobj);
    }

    private static Criteria byName(String productName) {
        return new Criteria(new Column("TPISettings", "PRODUCTNAME"), productName, QueryConstants.EQUAL);
    }

    private static void fill(Row row, TPISettings settings) {
        row.set("PRODUCTNAME", settings.getProductName());
        row.set("SERVERURL", settings.getServerURL());
        row.set("USERNAME", settings.getUserName());
        row.set("PASSWORD", settings.getPassword());
        row.set("APIKEY", settings.getApikey());
        row.set("OPMHOSTURL", settings.getOpmHostURL());
        row.set("APPINSTANCEID", settings.getAppinstanceid());
        row.set("ASSET_PERMISSION", settings.getAsset_permission());
        // A permission object is stored as its toString text; null stays null.
        row.set("USER_PERMISSION", settings.getUser_permission() == null ? null : settings.getUser_permission().toString());
        row.set("INCIDENT_PERMISSION", settings.getIncident_permission() == null ? null : settings.getIncident_permission().toString());
        row.set("STATUS", settings.getStatus());
        row.set("CONSENTSTATUS", settings.getConsentStatus());
        row.set("LASTUPDATEDTIME", settings.getLastUpdatedTime());
    }
}
