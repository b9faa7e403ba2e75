/*
 * Runs as a foreground service with one ongoing notification, so live capture keeps going in the
 * background. Each start command rebuilds the notification from the "text" extra and enters the
 * foreground again under the same id 1. A restart with new text therefore replaces the notice
 * instead of adding a second one.
 */
package com.welvebex.mic

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps whatever is live (radio and/or video) running while the app is in the background.
 * MainActivity.syncService starts it with the notification's text and stops it.
 */
class MicService : Service() {

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // Creating a channel that already exists just reuses it, so this runs on every start; low
        // importance keeps the notice silent.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("live", "Live", NotificationManager.IMPORTANCE_LOW))
        // Tapping the notification brings the app back.
        val back = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, "live").setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(i?.getStringExtra("text").orEmpty())
            .setContentIntent(back).setOngoing(true).build()
        // The camera type is claimed only while video is live.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            (if (i?.getBooleanExtra("video", false) == true) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0))
        else startForeground(1, n)
        // The system won't recreate the service after it kills it.
        return START_NOT_STICKY
    }
}
