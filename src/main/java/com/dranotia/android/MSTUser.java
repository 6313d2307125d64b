package com.dranotia.android;

/**
 * Information about a user, including a list of clients associated with the user.
 */
class MSTUser {

    /**
     * No setters; these stay null unless package code assigns them. Getters hand back the array
     * references themselves.
     */
    protected String userName;
    protected String[] userPermissions;
    protected MSTClient[] clientList;

    /**
     * The name of the user.
     * @return Name of the user
     */
    public String getUserName() {
        return userName;
    }

    /**
     * The list of user permissions.
     * @return List of user permissions
     */
    public String[] getPermissions() {
        return userPermissions;
    }

    /**
     * A list of clients associated with the user.
     * @return List of clients
     */
    public MSTClient[] getClients() {
        return clientList;
    }

}
