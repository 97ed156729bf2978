package dev.elrovel.android

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class MeetingScreenDisposable(
    private val activity: Activity?,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Drop keep-screen-on and stop the foreground service when the meeting screen is disposed.
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs even when activity is null, so the service stops although the screen flag stays.
        MeetingForegroundService.stop(context)
    }
}
