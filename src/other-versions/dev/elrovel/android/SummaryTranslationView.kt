/*
 * Keeps one summary's translation state and a translated/original toggle, and derives the text to
 * render from both.
 */
package dev.elrovel.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 会议回顾的总结翻译呈现状态: 译文到手后可在「译文/原文」之间切换。纯状态, 渲染由调用方做。
 */
internal class SummaryTranslationView(val markdown: String) {
    var state by mutableStateOf<SummaryTranslationFlow.State>(SummaryTranslationFlow.State.Idle)
    /**
     * The toggle only matters in the Done state; in every other state, displayed falls back to the
     * original markdown.
     */
    var showingTranslation by mutableStateOf(false)

    /** 文档渲染要显示的文本 */
    val displayed: String
        get() = (state as? SummaryTranslationFlow.State.Done)?.translation
            ?.takeIf { showingTranslation } ?: markdown
}
