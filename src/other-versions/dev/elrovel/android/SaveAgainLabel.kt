/*
 * Renders a fixed save-again button label, in Chinese when zh is true and in English otherwise,
 * inside a row-scoped Compose slot.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt

/**
 * The class holds only the language flag, so an instance draws the same text on every composition,
 * and the caller chooses zh when it builds the slot.
 */
internal class SaveAgainLabel(
    private val zh: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        scope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        ComposerKt.sourceInformation(composer, "C734@44953L38:ArchiveListScreen.kt#xrv7xw")
        // When the masked change flags equal 16 and the composer is skipping, skipToGroupEnd keeps
        // the previous output and the method returns.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                547285390,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:734)",
            )
        }
        TextKt.Text__4IGK_g(
            if (zh) "再存一次" else "Save again",
            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
            composer, 0, 0, 131070,
        )
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
