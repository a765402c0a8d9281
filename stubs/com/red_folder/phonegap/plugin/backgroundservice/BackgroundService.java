package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Stand-in for the core of the Cordova Background Service Plugin, which no registry here serves:
 * only the hooks that a service overrides. The plugin's JavaScript bridge and timer are not
 * rebuilt; whoever starts the service calls the hooks.
 */
public abstract class BackgroundService extends Service {

    protected abstract JSONObject doWork();

    protected abstract JSONObject getConfig();

    protected abstract void setConfig(JSONObject config);

    protected abstract JSONObject initialiseLatestResult();

    protected abstract void onTimerEnabled();

    protected abstract void onTimerDisabled();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
