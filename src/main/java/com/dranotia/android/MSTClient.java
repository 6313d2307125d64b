package com.dranotia.android;

/**
 * Client information, including a list of zones in which the client is located.
 */
@SuppressWarnings("unused")
public class MSTClient {

    /**
     * No setters; fields stay null unless package code or a subclass assigns them.
     */
    protected String clientId;
    /**
     * MSTUser is package-private, so code outside the package cannot name the returned type.
     */
    protected MSTUser userInformation;
    protected MSTZone[] zoneList;

    /**
     * Client ID.
     * @return Client ID
     */
    public String getClientID() {
        return clientId;
    }

    /**
     * MSTUser object describing more information about the client user.
     * @return User information
     */
    public MSTUser getUserInformation() {
        return userInformation;
    }

    /**
     * List of zones in which the client is located.
     * @return List of zones
     */
    public MSTZone[] getZoneList() {
        return zoneList;
    }

}
