/*
 * Renders the summary action label, choosing generate or regenerate copy from a shared nullable
 * summary state and localizing it with the held language. The caller owns existingSummaryState,
 * and this class only reads it. Compose invokes the class with a row scope, a composer and a
 * change mask. The body can be skipped, and it is traced only while a trace is in progress.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

// The generate button — label switches from generate to regenerate once
// a summary exists.
internal class GenerateButtonLabel(
    private val language: AppLanguage,
    private val existingSummaryState: MutableState<String?>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C696@41207L143:ArchiveListScreen.kt#xrv7xw")
        // The body is skipped when the masked flags equal 16 and the composer is skipping. For
        // example, changed = 0x10 gives 16, so the composer keeps the earlier output.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                866735240,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:696)",
            )
        }
        // Reading existingSummaryState.value during composition lets Compose re-run this slot when
        // the state changes. The label therefore flips without the caller passing a new instance.
        TextKt.Text__4IGK_g(
            (
                if (existingSummaryState.value == null) {
                    // Null means no summary exists yet, so the first-time generate copy is shown.
                    OnboardingCopy.summaryGenerate
                } else {
                    OnboardingCopy.summaryRegenerate
                }
            ).get(language),
            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 0, 0, 131070,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
