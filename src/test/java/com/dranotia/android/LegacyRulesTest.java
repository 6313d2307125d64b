/*
 * Unit checks for helpers used by the legacy jobs: RESTCommon telling sites, beacons and virtual
 * beacons apart from the reply text, MistLoggingMetricsHub turning its shouldLoggingOccur flag on
 * and off for repeats of one message, and MessageObject equality. Inputs are built directly, so no
 * cloud or BLE is involved.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.android.model.MessageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the legacy jobs rest on: REST reply recognition, log throttling, queued message equality. */
@RunWith(RobolectricTestRunner.class)
public class LegacyRulesTest {

    @Test
    public void restRepliesAreRecognisedFromTheirText() {
        // Each sample is a one-element JSON array with the fields of its kind; an object holding
        // only a name is not taken for sites.
        assertTrue(RESTCommon.isSites("[{\"id\":\"s1\",\"name\":\"Site\",\"latlng\":{\"lat\":37,\"lng\":-122},\"org_id\":\"o1\","
                + "\"modified_time\":1,\"created_time\":1,\"country_code\":\"US\",\"address\":\"1 Test Way\",\"timezone\":\"UTC\"}]"));
        assertTrue(RESTCommon.isBeacons("[{\"id\":\"d1\",\"type\":\"ap\",\"uuid\":\"u\",\"major\":1,\"minors\":[1],\"beam_disabled\":[],"
                + "\"map_id\":\"m1\",\"x\":2,\"y\":3}]"));
        assertTrue(RESTCommon.isVirtualBeacons("[{\"id\":\"v1\",\"name\":\"Entrance\",\"map_id\":\"m1\",\"org_id\":\"o1\",\"uuid\":\"u\",\"major\":1,"
                + "\"minor\":1,\"power\":-12,\"x\":300,\"y\":400,\"x_m\":15,\"y_m\":20,\"message\":\"Welcome\"}]"));
        assertFalse(RESTCommon.isSites("{\"name\":\"zone stats\"}"));
    }

    @Test
    public void repeatsOfOneLogMessageAreLoggedOncePerThreshold() {
        MistLoggingMetricsHub hub = new MistLoggingMetricsHub();
        hub.reportLogMessage("beacon not on map", MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        assertTrue(hub.shouldLoggingOccur);
        // count runs from 2 to 9, so the 2nd to the 9th reports are silent and the 10th logs
        // again: one log in every nine repeats after the first.
        for (int count = 2; count < 10; count++) {
            hub.reportLogMessage("beacon not on map", MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            assertFalse(hub.shouldLoggingOccur);
        }
        hub.reportLogMessage("beacon not on map", MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        assertTrue(hub.shouldLoggingOccur);
    }

    @Test
    public void queuedMessagesAreEqualByTheirDateOnly() {
        MessageObject dated = new MessageObject(new JSONObject(), "Tue Dec 15 10:00:00 UTC 2026");
        MessageObject undated = new MessageObject(new JSONObject(), 7);
        // Equality looks only at the date, regardless of letter case and payload: null and an
        // empty JSON payload compare equal.
        assertEquals(dated, new MessageObject(null, "TUE DEC 15 10:00:00 UTC 2026"));
        // hashCode agrees with equals for dates that differ only in case.
        assertEquals(dated.hashCode(), new MessageObject(null, "TUE DEC 15 10:00:00 UTC 2026").hashCode());
        // A dated and an undated message differ both ways round.
        assertNotEquals(dated, undated);
        assertNotEquals(undated, dated);
        assertNotEquals(dated, null);
        assertNotEquals(dated, "Tue Dec 15 10:00:00 UTC 2026");
        // An undated message still equals itself.
        assertEquals(undated, undated);
    }
}
