/*
 * Renders the delete-version label in a row-scoped slot, using the summary-version-delete copy for
 * the held language. Compose calls invoke with the row scope, the active composer and a change
 * bitmask. The method records source info and may skip the whole body. Otherwise it wraps a single
 * Text call in trace events, which are emitted only while tracing is on.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.OnboardingCopy

// The labeled delete action for a version, tinted with the error color
// so it reads as destructive.
internal class DeleteVersionLabel(
    private val language: AppLanguage,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C751@46526L11,751@46438L106:ArchiveListScreen.kt#xrv7xw")
        // The body is skipped only when the masked flags equal 16 and the composer reports
        // skipping. For example, changed = 0x10 masks to 16 and may skip, while changed = 0x11
        // masks to 0x11 and always draws.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1669315577,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:751)",
            )
        }
        // The error color is read from the MaterialTheme color scheme in this composition, so the
        // label follows whatever theme encloses the slot.
        TextKt.Text__4IGK_g(
            OnboardingCopy.summaryVersionDelete.get(language),
            null,
            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getError_0d7_KjU(),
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
            131066,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
