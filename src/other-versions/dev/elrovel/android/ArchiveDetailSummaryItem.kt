/*
 * Body of the summary card in an archived meeting's lazy list. The constructor captures the
 * archive, the app language, the context, a main-thread Handler and the detail screen's
 * MutableState holders. invoke is called with the item scope, the Composer and change flags, and
 * it either skips or draws a Surface. The Surface's content is an ArchiveDetailItemContent built
 * from those same values. Because the content gets the same holder instances, what the card writes
 * to them is what the rest of the detail screen reads.
 */
package dev.elrovel.android

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SurfaceKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.SummaryFormat
import dev.elrovel.core.archive.SummaryRecord
import dev.elrovel.core.archive.SummaryVersions
import java.io.File

// Summary card item: a full-width rounded surface whose content is built
// from the archive, the summary flow state and the detail screen's states.
internal class ArchiveDetailSummaryItem(
    private val language: AppLanguage,
    private val archive: MeetingArchive,
    private val archiveState: MutableState<MeetingArchive>,
    private val summaryState: MutableState<MeetingSummaryFlow.State>,
    private val renamingState: MutableState<Boolean>,
    private val deletingVersionState: MutableState<Boolean>,
    private val context: Context,
    private val zh: Boolean,
    private val transcriptEditedState: MutableState<Boolean>,
    private val folderState: MutableState<File?>,
    private val formatState: MutableState<SummaryFormat>,
    private val outputLanguageState: MutableState<AppLanguage?>,
    private val mainHandler: Handler,
    private val existingSummaryState: MutableState<String?>,
    private val recordState: MutableState<SummaryRecord?>,
    private val summaryReadErrorState: MutableState<String?>,
    private val viewingState: MutableState<SummaryVersions.Version?>,
    private val titleState: MutableState<String>,
    private val confirmVersionDeleteState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Builds the summary card each time the item composes. All state holders are passed through
     * unchanged to the card content.
     */
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Records source-location data for Compose tooling against this group. It doesn't change
        // what is drawn.
        ComposerKt.sourceInformation(
            composer,
            "C668@38900L11,668@38928L7974,668@38810L8092:ArchiveListScreen.kt#xrv7xw",
        )
        // Skip rule: changed 16 with a skipping composer returns at once, 17 draws.
        if ((changed and 0x11) == 16 && composer.skipping) {
            // Skipping keeps what this group drew last time. The return that follows also leaves
            // out the trace start and the Surface call.
            composer.skipToGroupEnd()
            return
        }
        // The trace event is only opened while a trace is being recorded. The number and label
        // passed here only tag the event.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                1418961619,
                changed,
                -1,
                "dev.elrovel.android.ArchiveDetailScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArchiveListScreen.kt:668)",
            )
        }
        // Full-width card with 14 dp rounded corners, filled with surfaceVariant from the current
        // theme.
        SurfaceKt.Surface_T9BRK9s(
            Modifier.fillMaxWidth(),
            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(Dp(14f)),
            MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.`$stable`).getSurfaceVariant_0d7_KjU(),
            0L,
            0f,
            0f,
            null,
            ComposableLambdaKt.rememberComposableLambda(
                -278472530,
                true,
                ArchiveDetailItemContent(
                    language, archive, archiveState, summaryState, renamingState, deletingVersionState,
                    context, zh, transcriptEditedState, folderState, formatState, outputLanguageState,
                    mainHandler, existingSummaryState, recordState, summaryReadErrorState, viewingState,
                    titleState, confirmVersionDeleteState,
                ),
                composer,
                54,
            ),
            composer,
            12582918,
            120,
        )
        // Ends the trace only if the matching start ran above.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
