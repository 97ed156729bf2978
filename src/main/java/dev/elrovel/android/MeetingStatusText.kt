package dev.elrovel.android

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.LocalizedText

/** User-facing status copy for meeting rows. */
object MeetingStatusText {
    val inProgress = LocalizedText("进行中", "In progress")

    /**
     * Live-row status line: the plain localized "In progress" when
     * [isPlainRunning], otherwise the failure reason, or the [counters]
     * text when there is no failure.
     */
    fun running(
        failureReason: String?,
        language: AppLanguage,
        developerDiagnostics: Boolean,
        counters: () -> String,
    ): String = when {
        // This order matters. With diagnostics on and no failure, the counters are shown instead
        // of "In progress".
        isPlainRunning(failureReason, developerDiagnostics) ->
            inProgress.get(language)
        // A failure reason is shown whether diagnostics are on or off.
        failureReason != null -> failureReason
        else -> counters()
    }

    /**
     * The live meeting's one-line summary: a non-null [banner] wins;
     * otherwise [routeLabel] when [plainRunning], else [diag].
     */
    fun faceToFace(
        banner: String?,
        diag: String,
        plainRunning: Boolean,
        routeLabel: String,
    ): String = banner ?: if (plainRunning) routeLabel else diag

    /**
     * Whether the live row collapses to the plain localized "In progress"
     * line: no failure and developer diagnostics off.
     */
    fun isPlainRunning(
        failureReason: String?,
        developerDiagnostics: Boolean,
    ): Boolean = failureReason == null && !developerDiagnostics
}
