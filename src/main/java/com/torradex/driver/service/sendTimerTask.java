package com.torradex.driver.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.TimerTask;

/**
 * Timer task that sends the stored coordinates to the stored URL. The context must be the
 * LocationService itself, because results are reported by casting it to call okNotification or
 * failNotification.
 */
class sendTimerTask extends TimerTask {

    private Context context;

    public sendTimerTask (Context cont) {
        this.context = cont;
    }

    @Override
    public void run() {
        sendCoord();
    }

    private void sendCoord() {
        HttpURLConnection connection = null;

        try{
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            float lat = sharedPref.getFloat("com.torradex.driver.service.lat",0);
            float lon = sharedPref.getFloat("com.torradex.driver.service.lon",0);
            String mURL = sharedPref.getString("com.torradex.driver.service.mURL","");

            // A coordinate of exactly 0 counts as no fix. In that case nothing is sent and the
            // stored status is left unchanged.
            if ((lat != 0) && (lon != 0)) {

                // The stored URL must already contain a query string, so a base ending in ?id=7
                // becomes ?id=7&latitude=52.52&longitude=13.405. An empty stored URL has no
                // protocol and ends up stored as Err 3.
                String strURL = mURL + "&latitude=" + lat + "&longitude=" + lon;

                URL url;

                try {
                    url = new URL(strURL);
                } catch (MalformedURLException e) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("com.torradex.driver.service.Err", 3); //invalid URL
                    spe.putInt("com.torradex.driver.service.ErrCode", 0);
                    spe.putLong("com.torradex.driver.service.date", 0);
                    spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
                    spe.commit();

                    ((LocationService)context).failNotification();

                    return;
                }

                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    int serverCode = connection.getResponseCode();

                    // Only 200 counts as success. Any other status, including other 2xx codes, is
                    // stored as Err 1 with the status in ErrCode.
                    if (serverCode != HttpURLConnection.HTTP_OK) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putInt("com.torradex.driver.service.Err", 1); // HTTP status
                        spe.putInt("com.torradex.driver.service.ErrCode", serverCode);
                        spe.putLong("com.torradex.driver.service.date", 0);
                        spe.putString("com.torradex.driver.service.errMessage", "");
                        spe.commit();

                        ((LocationService)context).failNotification();
                    } else {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor spe = sp.edit();
                        spe.putInt("com.torradex.driver.service.Err", 0);
                        spe.putInt("com.torradex.driver.service.ErrCode", 0);
                        spe.putLong("com.torradex.driver.service.date", (new Date()).getTime());
                        spe.commit();

                        ((LocationService)context).okNotification();
                    }

                } catch (IOException e) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor spe = sp.edit();
                    spe.putInt("com.torradex.driver.service.Err", 1); //http connection failed
                    spe.putInt("com.torradex.driver.service.ErrCode", 0);
                    spe.putLong("com.torradex.driver.service.date", 0);
                    spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
                    spe.commit();

                    ((LocationService)context).failNotification();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        } catch (Exception e) {
            // Any other exception, such as a runtime error from the connection or the cast, is
            // reported as Err 1 with its message.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("com.torradex.driver.service.Err", 1);
            spe.putInt("com.torradex.driver.service.ErrCode", 0);
            spe.putLong("com.torradex.driver.service.date", 0);
            spe.putString("com.torradex.driver.service.errMessage", e.getMessage());
            spe.commit();

            ((LocationService)context).failNotification();
        }
    }

}
