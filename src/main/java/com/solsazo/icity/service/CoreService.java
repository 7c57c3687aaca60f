package com.solsazo.icity.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solsazo.icity.upload.LocationUploader;

/**
 * Hands each "localservice.action" intent to a new LocationUploader.
 */
public class CoreService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "localservice.action".equals(intent.getAction())) {
            new LocationUploader().handleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
