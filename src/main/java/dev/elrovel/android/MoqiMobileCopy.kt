package dev.elrovel.android

import dev.elrovel.core.LocalizedText

/**
 * Bilingual button and slot strings for the mobile meeting screen.
 */
object MoqiMobileCopy {
    /**
     * The Chinese labels use a full-width colon, matching the Chinese punctuation elsewhere.
     */
    val focusMe = LocalizedText("聚焦：我", "Focus: Me")
    val focusThem = LocalizedText("聚焦：对方", "Focus: Them")
    val earlierCard = LocalizedText("历史卡片", "Earlier card")
    /**
     * Both strings end with the single ellipsis character, not three dots.
     */
    val generatingCard = LocalizedText("正在生成提示…", "Generating prompt…")
}
