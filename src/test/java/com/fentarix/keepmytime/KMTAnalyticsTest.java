package com.fentarix.keepmytime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KMTAnalyticsTest {

    @Test
    public void createLogsASelectContentEvent() {
        new KMTAnalytics().create(Rows.app(), "list");
        String event = ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg;
        assertTrue(event, event.startsWith("select_content"));
        assertTrue(event, event.contains("item_name=list"));
        assertTrue(event, event.contains("item_id=0"));
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }
}
