/*
 * Closed set of card states: idle, waiting, unavailable with a reason, ready with a card, or
 * failed with text and a code.
 */
package dev.elrovel.android

import dev.elrovel.core.PromptCard

sealed interface CardState {
    data object Idle : CardState
    data object Waiting : CardState
    data class Unavailable(val reason: String) : CardState
    data class Ready(val card: PromptCard) : CardState
    data class Failed(val text: String, val code: String) : CardState
}
