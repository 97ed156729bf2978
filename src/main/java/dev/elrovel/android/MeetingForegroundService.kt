/*
 * Runs a foreground service that keeps microphone capture going while a meeting is on. The
 * companion's start and stop are its entry points. Each start first ensures the notification
 * channel exists. It then builds an ongoing notification whose tap reopens MainActivity, and
 * promotes the service to the foreground with it.
 */
package dev.elrovel.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps the mic alive when the screen turns off mid-meeting.
 */
class MeetingForegroundService : Service() {

    /**
     * Binding is refused; callers drive the service only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannel()
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification =
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("MOQI 正在转写")
                .setContentText("会议进行中 —— 麦克风采集中")
                .setSmallIcon(R.mipmap.ic_launcher_foreground)
                .setContentIntent(openApp)
                .setOngoing(true)
                .build()

        // From API 34 the microphone service type is passed explicitly; older releases use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the process, the service is not recreated until start is called
        // again.
        return START_NOT_STICKY
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // An existing channel is left untouched, so repeated starts do not recreate it.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "会议进行中", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
            },
        )
    }

    companion object {
        private const val CHANNEL_ID = "moqi.meeting"
        private const val NOTIFICATION_ID = 1001

        /**
         * startForegroundService requires the service to call startForeground soon after;
         * onStartCommand does so on every start.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, MeetingForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MeetingForegroundService::class.java))
        }
    }
}
