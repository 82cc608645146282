/*
 * Keeps the app in the foreground with an ongoing notification while the service is started. Each
 * onStartCommand registers the notification channel and calls startForeground with notification id
 * 2, and onDestroy removes the notification through stopForeground. The service cannot be bound,
 * so it runs only through start requests.
 */
package com.telrovo.amberone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {

    private void showForegroundNotification() {
        Log.d(TAG, "Start amber ix service.");
        // The same id is passed to the builder below, so the notification is posted in this
        // channel.
        String CHANNEL_ID = "com.telrovo.amberone";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Amber iX",
                NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);


        // From Android 12 a PendingIntent must state whether it is mutable, so FLAG_IMMUTABLE is
        // set there; older versions get no flags.
        int PENDING_FLAG = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PENDING_FLAG = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PENDING_FLAG);

        // Tapping the notification opens MainActivity.
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ix_notification)
                        .setContentTitle("Amber iX Service is running")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

        // From Android 13 the call also names the media playback foreground service type; earlier
        // versions use the two-argument form. Id 2 is reused on every start, so repeated starts
        // update the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(2, notification);
        }
    }

    private void hideForegroundNotification() {
        Log.d(TAG, "Stop amber ix service.");
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        hideForegroundNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String TAG = "ForegroundService";
}
