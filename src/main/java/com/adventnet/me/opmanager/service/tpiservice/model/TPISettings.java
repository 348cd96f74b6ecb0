/*
 * Holds one integration service's settings as a plain mutable object, which TPIDao fills and reads
 * column by column. The product name is set only by the constructor and has no setter, so it stays
 * the key TPIDao uses to find the object's row.
 */
package com.adventnet.me.opmanager.service.tpiservice.model;

/**
 * Settings of one third-party integration service, named by its product name.
 */
public class TPISettings {

    /**
     * Null until the object is read from the table or given an ID by an add.
     */
    private Long id;
    private String productName;
    private String serverURL;
    private String userName;
    private String password;
    private String apikey;
    private String opmHostURL;
    private String appinstanceid;
    private String asset_permission;
    /**
     * Kept as Object; TPIDao stores it as its toString text and reads back whatever the row holds.
     */
    private Object user_permission;
    private Object incident_permission;
    /**
     * 0 for a new object, the same value TPIDao gives a null STATUS.
     */
    private int status;
    /**
     * false for a new object; TPIDao reads anything but a stored true as false.
     */
    private boolean consentStatus;
    /**
     * TPIDao passes this value to and from the row unchanged.
     */
    private Object lastUpdatedTime;

    public TPISettings(String productName) {
        this.productName = productName;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getProductName() { return productName; }
    public String getServerURL() { return serverURL; }
    public void setServerURL(String serverURL) { this.serverURL = serverURL; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getApikey() { return apikey; }
    public void setApikey(String apikey) { this.apikey = apikey; }
    public String getOpmHostURL() { return opmHostURL; }
    public void setOpmHostURL(String opmHostURL) { this.opmHostURL = opmHostURL; }
    public String getAppinstanceid() { return appinstanceid; }
    public void setAppinstanceid(String appinstanceid) { this.appinstanceid = appinstanceid; }
    public String getAsset_permission() { return asset_permission; }
    public void setAsset_permission(String asset_permission) { this.asset_permission = asset_permission; }
    public Object getUser_permission() { return user_permission; }
    public void setUser_permission(Object user_permission) { this.user_permission = user_permission; }
    public Object getIncident_permission() { return incident_permission; }
    public void setIncident_permission(Object incident_permission) { this.incident_permission = incident_permission; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean getConsentStatus() { return consentStatus; }
    public void setConsentStatus(boolean consentStatus) { this.consentStatus = consentStatus; }
    public Object getLastUpdatedTime() { return lastUpdatedTime; }
    public void setLastUpdatedTime(Object lastUpdatedTime) { this.lastUpdatedTime = lastUpdatedTime; }

    @Override
    public String toString() {
        // Prints only the product name, id and status, leaving the other fields out of log lines.
        return "TPISettings[" + productName + ", id=" + id + ", status=" + status + "]";
    }
}
