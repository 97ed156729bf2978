/*
 * Renders the transcript-edit label in a row-scoped slot, looked up from OnboardingCopy for the
 * held language. Compose invokes it with a composer and a change mask. It records source info, can
 * skip its body, and emits trace events only while a trace is in progress.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

/**
 * The language is a private val set at construction, so showing another language needs a new
 * instance.
 */
internal class TranscriptEditLabel(private val language: AppLanguage) :
    Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(
            composer,
            "C772@48184L59:ArchiveListScreen.kt#xrv7xw"
        )
        // For example, changed = 0x10 masks to 16, so a skipping composer keeps the earlier text,
        // while any mask with bit 0 set always draws.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Start and end events bracket the Text call, and both are gated on isTraceInProgress.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1800891106,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:772)",
            )
        }
        TextKt.Text__4IGK_g(
            OnboardingCopy.transcriptEdit.get(language),
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            null,
            composer,
            0,
            0,
            131070,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
