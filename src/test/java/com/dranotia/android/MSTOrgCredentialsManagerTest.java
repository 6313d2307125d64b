package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.dranotia.standin.StandInCloud;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L1: enrolment with a token, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class MSTOrgCredentialsManagerTest {
    private String[] received;

    private void enrol(String token) {
        Application app = RuntimeEnvironment.getApplication();
        new MSTOrgCredentialsManager(app, (name, orgId, secret, details, envType) ->
                received = new String[] {name, orgId, secret, details, envType}).enrollDeviceWithToken(token);
    }

    @Test
    public void knownTokenGivesTheOrgCredentials() throws Exception {
        JSONObject org = Host.cloud().org();
        enrol("P-standin-token");
        assertTrue(Host.await(() -> received != null, 10000));
        assertEquals(org.getString("name"), received[0]);
        assertEquals(org.getString("id"), received[1]);
        assertEquals(org.getString("secret"), received[2]);
        assertNull(received[3]);
        assertEquals("P", received[4]);
    }

    @Test
    public void refusedTokenGivesDetailsOnly() throws Exception {
        Host.cloud();
        enrol("P-unknown-token");
        assertTrue(Host.await(() -> received != null, 10000));
        assertNull(received[2]);
        assertEquals("invalid token", received[3]);
    }

    @Test
    public void emptyTokenMakesNoCall() throws Exception {
        Host.cloud();
        enrol("");
        assertFalse(Host.await(() -> received != null, 500));
    }
}
