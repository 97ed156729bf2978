package dev.elrovel.android

import dev.elrovel.core.LocalizedText
import dev.elrovel.core.TranscriptPaneTitle

/**
 * Bilingual copy for the own-subtitles toggle and the transcript panes.
 */
object OwnSubtitlesCopy {
    val showMine = LocalizedText("显示我的", "Show mine")

    /** The longer wording of [showMine]. */
    val showMySubtitles = LocalizedText("显示我的字幕", "Show my subtitles")

    /** A transcript pane's fixed heading. */
    fun title(t: TranscriptPaneTitle): LocalizedText =
        when (t) {
            // The when is an expression with no else, so a new pane title fails to compile until
            // it gets a heading here.
            TranscriptPaneTitle.THEM -> paneThem
            TranscriptPaneTitle.SUBTITLES -> paneSubtitles
        }

    /**
     * Initialised with the object, so they are set before title() can return them.
     */
    val paneThem = LocalizedText("对方", "Them")
    val paneSubtitles = LocalizedText("字幕", "Subtitles")

    val maximizePane = LocalizedText("最大化这一区", "Maximize this pane")
    val restorePane = LocalizedText("还原", "Restore")
    val moreOptions = LocalizedText("更多选项", "More options")
}
