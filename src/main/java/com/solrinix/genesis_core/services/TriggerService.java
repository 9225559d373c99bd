/*
 * Service that does no work: it returns a plain Binder to bound clients. START_NOT_STICKY tells
 * the system not to recreate it after it is killed, so it runs only while it is started or bound.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Started and bound by the main menu while it lives; holds no work of its own. */
public class TriggerService extends Service {
    private final IBinder binder = new Binder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
