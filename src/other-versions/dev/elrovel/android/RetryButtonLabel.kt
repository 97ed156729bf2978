/*
 * Renders the retry label for a failed meeting summary. It picks one of two messages from the
 * failure's retryable flag and one of two languages from the zh flag. invoke records source info
 * and may skip its body, and otherwise traces a single Text call while a trace is active.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

// Retry label for a failed summary: a plain retry when the failure is retryable,
// otherwise a prompt to retry after the user has fixed the cause.
internal class RetryButtonLabel(private val state: MeetingSummaryFlow.State, private val zh: Boolean) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C720@43570L112:ArchiveListScreen.kt#xrv7xw")
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1238220242,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:720)",
            )
        }
        // Precondition: state must be a Failed instance. Any other State makes this cast throw
        // ClassCastException during composition.
        val retryable = (state as MeetingSummaryFlow.State.Failed).retryable
        TextKt.Text__4IGK_g(
            if (retryable) {
                if (zh) "再试一次" else "Try again"
            } else {
                if (zh) "处理好了，再试一次" else "Fixed it — try again"
            },
            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 0, 0, 131070,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
