package dev.elrovel.core

/**
 * What a platform settings row draws for the main-use picker. Plain data, so which [MainUse]
 * is selected, which were offered and both languages are testable without a screen.
 */
data class MainUseRowState(
    val label: String,
    val value: String,
    val options: List<Option>,
) {
    /**
     * Set by comparing with the saved choice, so no option is selected while it is unset.
     */
    data class Option(val use: MainUse, val title: String, val selected: Boolean)
}
