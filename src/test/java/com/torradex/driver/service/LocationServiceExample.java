package com.torradex.driver.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Cordova app and the Background Service Plugin around LocationService, under
 * Robolectric, with each position given to the GPS in turn.
 * mvn -q test -Dtest=LocationServiceExample -Dconfig='{"URL":"http://127.0.0.1:8080/position?id=7","Timer":3000}'
 *     -Dpositions='52.52,13.405;48.8566,2.3522'
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceExample {

    @Test
    public void run() throws Exception {
        JSONObject config = new JSONObject(System.getProperty("config",
                "{\"URL\":\"http://127.0.0.1:8080/position?id=7\",\"Timer\":3000,\"notificationtitle\":\"Driver\","
                        + "\"notificationtext\":\"Position sent\",\"notificationtextfail\":\"Position not sent\"}"));
        String[] positions = System.getProperty("positions", "52.52,13.405;48.8566,2.3522").split(";");

        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        LocationManager gps = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(positions[0]));

        service.setConfig(config);
        System.out.println("start: " + service.doWork());
        JSONObject status = null;
        for (String position : positions) {
            shadowOf(gps).simulateLocation(location(position));
            // The GPS passes on one fix a Timer period: the main looper's clock and the send timer both move on by one.
            long timer = config.optLong("Timer", 1000 * 60 * 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(timer));
            Thread.sleep(timer);
            status = service.doWork();
            System.out.println(position + ": " + status + " notification: " + notification(service));
        }
        service.onTimerDisabled();
        System.out.println("stopped: " + status + " notification: " + notification(service));
    }

    static Location location(String position) {
        String[] latLon = position.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Title, text and icon name of the notification on show, or none. */
    static String notification(Context context) {
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        if (n == null) {
            return "none";
        }
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                + " / " + context.getResources().getResourceEntryName(n.icon);
    }
}
