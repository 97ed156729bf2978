package dev.elrovel.core.archive

/**
 * How long the copy button reports success before putting its icon back.
 */
object SummaryCopyFeedback {
    const val CONFIRMATION_SECONDS = 2.0
}
