/*
 * Bilingual strings used when marking a transcript speaker as the other party.
 */
package dev.elrovel.android

import dev.elrovel.core.LocalizedText

object SpeakerAssignmentCopy {
    /**
     * Label for confirming the selected speaker as the other party.
     */
    val thisSpeakerIsThem = LocalizedText("这个说话人是对方", "This speaker is the other party")

    /**
     * The help line shown after a reconnect.
     */
    val reconnectedPickThem =
        LocalizedText(
            "已重连 —— 点一下对方说的那行，标为「对方」，提示卡才会继续",
            "Reconnected — tap a line the other party said and mark it \"the other party\" to resume prompt cards",
        )
}
