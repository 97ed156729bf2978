package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FaceToFacePage
import dev.elrovel.core.TranslatedLine

/**
 * Content rendered for one page of the face-to-face [androidx.compose.foundation.pager.HorizontalPager].
 *
 * The page index maps to [FaceToFacePage] in enum order: `SPLIT` shows two halves
 * (top and bottom language), `MINE` and `THEIRS` show a single full-size panel.
 *
 * @property sideBySide true → SPLIT lays its halves out in a row with a vertical divider instead of a column.
 * @property language own language, shown on the MINE page.
 * @property lines transcript feed passed to every half.
 * @property peerLanguage the other side's language, shown on the THEIRS page.
 */
internal class FaceToFacePageContent(
    private val sideBySide: Boolean,
    private val language: AppLanguage,
    private val lines: List<TranslatedLine>,
    private val draftText: String,
    private val peerLanguage: String,
    private val topLang: String,
    private val bottomLang: String,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // The page index maps straight onto enum order, so the pager's page count must not exceed
        // FaceToFacePage.entries.size, or this throws IndexOutOfBoundsException. Reordering the
        // enum reorders the pages.
        when (FaceToFacePage.entries[page]) {
            FaceToFacePage.SPLIT -> {
                if (sideBySide) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        // Equal weights give each half the same width. Neither half is flagged as
                        // top here; only the column's upper half sets that flag.
                        Half(topLang, lines, draftText, Modifier.weight(1f), false)
                        VerticalDivider()
                        Half(bottomLang, lines, draftText, Modifier.weight(1f), false)
                    }
                } else {
                    // Column: top half (flagged as top) / faint white hairline / bottom half.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Half(topLang, lines, draftText, Modifier.weight(1f), true)
                        HorizontalDivider(
                            color = Color.White.copy(alpha = 0.18f),
                        )
                        Half(bottomLang, lines, draftText, Modifier.weight(1f), false)
                    }
                }
            }
            FaceToFacePage.MINE -> {
                // The single-panel pages fill the whole page. MINE passes the wire form of the own
                // language, while THEIRS passes peerLanguage unchanged.
                Half(language.wire, lines, draftText, Modifier.fillMaxSize(), false)
            }
            FaceToFacePage.THEIRS -> {
                Half(peerLanguage, lines, draftText, Modifier.fillMaxSize(), false)
            }
        }
    }
}
