package dev.elrovel.android

import android.app.Service
import android.content.Intent
import android.os.IBinder

class TrialService : Service() {
    var started = 0
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        started++
        return START_NOT_STICKY
    }
    override fun onBind(intent: Intent?): IBinder? = null
}
