package com.jaltevan.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that keeps the process alive while a game runs in the background. The
 * activity starts it on pause during a game and stops it on resume, on leaving the game and on
 * destroy.
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL = "jaltevan-partida";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating an existing channel again does nothing.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Partida en curso",
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Jaltevan")
                .setContentText("La partida sigue abierta en segundo plano")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // A killed process does not restart the service: the game is gone with it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
