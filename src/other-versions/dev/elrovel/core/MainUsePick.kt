package dev.elrovel.core

/**
 * The result of one main-use selection.
 *
 * [Saved.callTypes] carries the default selection the use set, or null when the use sets none.
 */
sealed interface MainUsePick {
    data object Unchanged : MainUsePick
    /**
     * A null callTypes means the existing default selection is kept.
     */
    data class Saved(val use: MainUse, val callTypes: CallTypeSelection?) : MainUsePick
}
