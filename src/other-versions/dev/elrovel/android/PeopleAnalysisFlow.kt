/*
 * Loads the relay config and the consent gate on the caller's thread, then hands a relay client
 * and the profile's material to the analysis on a background thread. When the config or its base
 * URL is missing, done runs synchronously on the caller's thread with a TRANSPORT failure instead.
 */
package dev.elrovel.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.CounterpartAnalyst
import dev.elrovel.core.CounterpartProfile
import dev.elrovel.core.PeopleAnalysis
import dev.elrovel.core.PeopleProfiles
import dev.elrovel.core.RelayClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.concurrent.thread

/**
 * The shared, off-main-thread start of a People analysis. The relay round-trip runs on a daemon
 * thread and only the completion is posted back to the main thread.
 */
object PeopleAnalysisFlow {
    fun start(
        context: Context,
        profile: CounterpartProfile,
        me: CounterpartAnalyst.Me,
        language: AppLanguage,
        done: (PeopleAnalysis.Outcome) -> Unit,
    ) {
        // Captured before the thread starts so the result reaches the main looper whichever thread
        // called start.
        val mainThread = Handler(Looper.getMainLooper())
        val config = AppConfig.load(context)
        // toHttpUrlOrNull returns null for a malformed URL, so a bad string is treated the same as
        // no config.
        val baseUrl = config?.relayBaseUrl?.let { it.toHttpUrlOrNull() }

        if (config == null || baseUrl == null) {
            done(PeopleAnalysis.Outcome.Failed(PeopleAnalysis.Failure.TRANSPORT, "no relay config"))
            return
        }

        val consent = consentGate(context)
        thread(isDaemon = true) {
            // The timeout works out to 3 × 60,000 = 180,000 ms, three minutes.
            val client = RelayClient(
                baseUrl = baseUrl,
                token = config.subscriptionToken,
                userAgent = "android/125",
                timeoutMs = 3 * 60_000L,
            )
            val outcome = PeopleAnalysis.run(
                consent = consent,
                client = client,
                pinnedCallType = profile.callType,
                me = me,
                material = PeopleProfiles.material(profile),
                subtitleLanguage = PeopleAnalysis.language(language),
            )
            mainThread.post { done(outcome) }
        }
    }
}
