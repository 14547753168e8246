/*
 * Starts the app through JsBridge and checks that YiJianLan is registered as a YiJianLanPlugin,
 * that the app name reads Xiangqi, and that the plugin's status reports an active service on UDP
 * port 45455.
 */
package com.prinero.xiangqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private JsBridge app;

    @After
    public void stop() {
        // app is assigned only inside the test, so each new test must create it before this runs.
        app.controller.destroy();
    }

    @Test
    public void startLoadsYiJianLanAndItsLanService() throws Exception {
        app = new JsBridge();
        MainActivity activity = app.controller.get();
        assertTrue(activity.getBridge().getPlugin("YiJianLan").getInstance() instanceof YiJianLanPlugin);
        assertEquals("Xiangqi", activity.getString(R.string.app_name));

        JSONObject status = app.data("status", "{}");
        assertTrue(status.getBoolean("active"));
        assertEquals(45455, status.getInt("udp"));
    }
}
