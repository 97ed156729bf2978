/*
 * Builds the face-to-face screen as a status bar, a horizontal pager of face-to-face pages and
 * page dots below it. The pager opens on the page stored in the layout. When a swipe settles, the
 * new page is written back through onLayout. The dots follow the current page, which changes
 * during a drag, before the settled page does.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.FaceToFacePage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.TranslatedLine

@Composable
internal fun FaceToFaceScreenContent(
    language: AppLanguage,
    statusText: String,
    isRunning: Boolean,
    onSwapSides: () -> Unit,
    onEnd: () -> Unit,
    layout: MeetingLayout,
    onLayout: ((MeetingLayout) -> MeetingLayout) -> Unit,
    sideBySide: Boolean,
    lines: List<TranslatedLine>,
    draftText: String,
    peerLanguage: String,
    topLang: String,
    bottomLang: String,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusBar(
            language = language,
            statusText = statusText,
            isRunning = isRunning,
            onSwapSides = onSwapSides,
            onEnd = onEnd,
        )
        val target = layout.faceToFacePage
        // The page count is the number of FaceToFacePage entries. initialPage is read only when
        // the state is first remembered, so later layout changes do not move the pager.
        val pagerState = rememberPagerState(initialPage = target) { FaceToFacePage.entries.size }
        val settled = pagerState.settledPage
        // Store the page the pager settled on in the layout.
        LaunchedEffect(settled) {
            // The check skips the update when the layout already holds this page, as on first
            // composition.
            if (layout.faceToFacePage != pagerState.settledPage) {
                // Passing a transform lets the caller apply the copy to its latest layout rather
                // than the one captured here.
                onLayout { current ->
                    current.copy(faceToFacePage = pagerState.settledPage)
                }
            }
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) {
            // FaceToFacePageContent returns a function, which is invoked here with the pager scope
            // and the page index.
            FaceToFacePageContent(
                sideBySide, language, lines, draftText, peerLanguage, topLang, bottomLang,
            )(this, it)
        }
        FaceToFacePageDots(
            selected = pagerState.currentPage,
            count = FaceToFacePage.entries.size,
        )
    }
}
