package dev.elrovel.android

/**
 * Stable test tags for the status bar's text elements.
 */
object StatusBarTags {
    /**
     * These values must stay stable for the tests that look them up.
     */
    const val ROUTE_LABEL = "moqi.status.route"

    const val STATUS_TEXT = "moqi.status.text"
}
