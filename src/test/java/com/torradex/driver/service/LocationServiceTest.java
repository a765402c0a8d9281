/*
 * Tests LocationService under Robolectric against a local HTTP server that records the query of
 * the last request and answers with whatever status the test has set. Each test configures the
 * service through setConfig, then either starts tracking with doWork or writes a position into the
 * shared preferences and runs one send directly. It then checks the stored preferences, the
 * notification on show, the GPS requests and the wake lock. tearDown stops tracking and the server
 * after every test, so no timer or listener reaches the next test's server.
 */
package com.torradex.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Prefix of each preference key the tests read or write, such as "lat", "mURL" and "Err".
     */
    private static final String KEY = "com.torradex.driver.service.";

    private LocationService service;
    private SharedPreferences prefs;
    private LocationManager gps;
    private HttpServer server;
    private String url;
    /**
     * query and status are volatile because the server's handler thread writes query and reads
     * status while the test thread does the opposite.
     */
    private volatile String query;
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build url, so tests never
        // fight over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // Length -1 sends the status with no body, so a status such as 503 set by a test is
            // the whole reply the service sees.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/position?id=7";
        service = Robolectric.buildService(LocationService.class).create().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(service);
        gps = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Ends tracking so the service's timer and location listener stop before the server goes
        // away.
        service.onTimerDisabled();
        server.stop(0);
    }

    private void configure(String url) throws Exception {
        service.setConfig(new JSONObject().put("URL", url).put("Timer", 3000).put("notificationtitle", "Driver")
                .put("notificationtext", "Sent").put("notificationtextfail", "Not sent"));
    }

    /** Sends once as the timer would, from a fix at lat, 13.405. */
    private void send(float lat) {
        // commit writes synchronously, so the position is stored before the send task reads it.
        prefs.edit().putFloat(KEY + "lat", lat).putFloat(KEY + "lon", 13.405f).commit();
        new sendTimerTask(service).run();
    }

    @Test
    public void configureStoresTheConfigAndResetsPositionAndStatus() throws Exception {
        // A first send to a URL other than the test server's leaves a position and an error
        // behind, so the checks after reconfiguring show that setConfig resets lat, Err and
        // errMessage.
        configure("http://127.0.0.1/none");
        send(52.52f);
        configure(url);
        assertEquals(url, prefs.getString(KEY + "mURL", null));
        assertEquals(3000, prefs.getLong(KEY + "mTimeOut", 0));
        assertEquals("Not sent", prefs.getString(KEY + "notificationtextfail", null));
        assertEquals(0, prefs.getFloat(KEY + "lat", -1), 0);
        assertEquals(0, prefs.getInt(KEY + "Err", -1));
        assertEquals("", prefs.getString(KEY + "errMessage", null));
    }

    @Test
    public void configureKeepsAbsentKeysAndStoresNothingForABadTimer() throws Exception {
        configure(url);
        service.setConfig(new JSONObject().put("notificationtext", "Other"));
        assertEquals(url, prefs.getString(KEY + "mURL", null));
        assertEquals("Other", prefs.getString(KEY + "notificationtext", null));

        // "soon" is no number, and the test expects the URL in the same config to be dropped too,
        // so a bad Timer stores none of the keys.
        service.setConfig(new JSONObject().put("URL", "http://other/").put("Timer", "soon"));
        assertEquals(url, prefs.getString(KEY + "mURL", null));
        assertEquals(3000, prefs.getLong(KEY + "mTimeOut", 0));
    }

    @Test
    public void startTrackingTakesTheLastFixRequestsUpdatesAndSendsOnTheTimer() throws Exception {
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, LocationServiceExample.location("52.52,13.405"));
        configure(url);
        service.doWork();
        // Runs the tasks queued on the main looper so the last known fix can reach the preferences
        // before lat is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52.52f, prefs.getFloat(KEY + "lat", 0), 0);
        // The GPS request interval is expected to equal the configured Timer of 3000 ms.
        assertEquals(3000, shadowOf(gps).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The timed send runs off the test thread, so this polls up to 50 times at 100 ms, five
        // seconds in all, for the server to record a query.
        for (int i = 0; i < 50 && query == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("id=7&latitude=52.52&longitude=13.405", query);
    }

    @Test
    public void startTrackingWithoutALastFixIsErr2() throws Exception {
        configure(url);
        service.doWork();
        shadowOf(Looper.getMainLooper()).idle();
        // With no last known fix, the next doWork is expected to report Err 2.
        assertEquals(2, service.doWork().getInt("Err"));
    }

    @Test
    public void eachFixOverwritesThePosition() throws Exception {
        configure(url);
        service.doWork();
        shadowOf(gps).simulateLocation(LocationServiceExample.location("48.8566,2.3522"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.8566f, prefs.getFloat(KEY + "lat", 0), 0);
        assertEquals(2.3522f, prefs.getFloat(KEY + "lon", 0), 0);
    }

    @Test
    public void sendGetsTheUrlWithThePositionAndStoresTheDate() throws Exception {
        configure(url);
        send(52.52f);
        assertEquals("id=7&latitude=52.52&longitude=13.405", query);
        assertEquals(0, prefs.getInt(KEY + "Err", -1));
        assertTrue(prefs.getLong(KEY + "date", 0) > 0);
    }

    @Test
    public void sendErrorsAreStored() throws Exception {
        server.stop(0);
        configure(url);
        send(52.52f);
        assertEquals(1, prefs.getInt(KEY + "Err", -1));
        assertFalse(prefs.getString(KEY + "errMessage", "").isEmpty());

        // An empty URL is expected to give Err 3, unlike the unreachable server above, which gave
        // Err 1.
        configure("");
        send(52.52f);
        assertEquals(3, prefs.getInt(KEY + "Err", -1));
    }

    @Test
    public void aZeroCoordinateSendsNothingAndKeepsTheStatus() throws Exception {
        configure(url);
        status = 500;
        send(52.52f);
        // Clearing query after the 500 reply lets assertNull prove that a zero latitude makes no
        // request, and ErrCode must still hold 500.
        query = null;
        send(0);
        assertNull(query);
        assertEquals(500, prefs.getInt(KEY + "ErrCode", -1));
    }

    @Test
    public void doWorkReportsTheStatusOfTheLastSend() throws Exception {
        configure(url);
        status = 503;
        send(52.52f);
        JSONObject result = service.doWork();
        // A 503 reply leaves Date at 0, sets Err 1 with ErrCode 503, and leaves errMessage empty,
        // unlike a refused connection.
        assertEquals(0, result.getLong("Date"));
        assertEquals(1, result.getInt("Err"));
        assertEquals(503, result.getInt("ErrCode"));
        assertEquals("", result.getString("errMessage"));
    }

    @Test
    public void notificationShowsOnTheFirstSendAndFollowsItsResult() throws Exception {
        configure(url);
        assertEquals("none", LocationServiceExample.notification(service));
        send(52.52f);
        // The icon's resource name tells the results apart: "notification" after a 2xx reply,
        // "notificationfail" after the 404, then back after 200.
        assertEquals("Driver / Sent / notification", LocationServiceExample.notification(service));
        status = 404;
        send(52.52f);
        assertEquals("Driver / Not sent / notificationfail", LocationServiceExample.notification(service));
        status = 200;
        send(52.52f);
        assertEquals("Driver / Sent / notification", LocationServiceExample.notification(service));
    }

    @Test
    public void stopEndsTrackingAndTheNextDoWorkStartsItAgain() throws Exception {
        configure(url);
        service.doWork();
        send(52.52f);
        service.onTimerDisabled();
        // Stopping removes the listener, releases the wake lock and clears the notification; the
        // second doWork must restore all three, with exactly one listener.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("none", LocationServiceExample.notification(service));

        service.doWork();
        send(52.52f);
        assertEquals(0, service.doWork().getInt("Err"));
        assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Driver / Sent / notification", LocationServiceExample.notification(service));
    }
}
