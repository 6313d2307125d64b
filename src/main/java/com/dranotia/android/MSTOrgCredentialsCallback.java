package com.dranotia.android;

/**
 * Result of MSTOrgCredentialsManager.enrollDeviceWithToken, delivered on the main thread.
 */
public interface MSTOrgCredentialsCallback {

    /**
     * On success details is null; on failure name, orgId and secret are null and details says why.
     */
    void onReceivedSecret(String name, String orgId, String secret, String details, String envType);
}
