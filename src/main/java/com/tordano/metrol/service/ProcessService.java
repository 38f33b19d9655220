/*
 * Companion service that keeps JDService alive. Each start call launches JDService if it is not
 * running. On destroy, it broadcasts "com.synenor.process" and a status-only "com.synenor.service"
 * message, which JDService treats as a card refresh.
 */
package com.tordano.metrol.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tordano.metrol.Utils.Utils;

public class ProcessService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart runs for every startService call, so each start re-checks JDService.
        if (!Utils.isServiceRunning(this, JDService.class.getName())) {
            Intent service = new Intent(this, JDService.class);
            startService(service);
        }
        super.onStart(intent, startId);
        Utils.print("ProcessServicess start--");
    }

    @Override
    public void onDestroy() {
        Intent i = new Intent("com.synenor.process");
        sendBroadcast(i);
        Intent intent = new Intent("com.synenor.service");
        intent.putExtra("status", 1);
        sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Sends the same "com.synenor.process" signal as onDestroy does.
        Intent intent = new Intent("com.synenor.process");
        sendBroadcast(intent);
        super.onLowMemory();
    }
}
