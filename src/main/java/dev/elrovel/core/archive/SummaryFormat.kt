package dev.elrovel.core.archive

import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy

/**
 * Five shapes a meeting can be summarized into. The value that matters for
 * storage and for the model is [wire]; what the reader sees comes from
 * [title] and [copyKey].
 */
enum class SummaryFormat(
    val wire: String,
    val copyKey: String,
    val title: LocalizedText,
) {
    EMAIL("email", "summaryFormatEmail", OnboardingCopy.summaryFormatEmail),
    SHORT("short", "summaryFormatShort", OnboardingCopy.summaryFormatShort),
    DETAILED("detailed", "summaryFormatDetailed", OnboardingCopy.summaryFormatDetailed),
    CHECKLIST("checklist", "summaryFormatChecklist", OnboardingCopy.summaryFormatChecklist),

    /**
     * A `#` tree, shared through [SummaryTree] when it parses as one.
     */
    MAP("map", "summaryFormatMap", OnboardingCopy.summaryFormatMap);

    companion object {
        val DEFAULT: SummaryFormat = SHORT

        /**
         * The order formats are displayed in, not the definition order.
         */
        val DISPLAY_ORDER: List<SummaryFormat> = listOf(EMAIL, DEFAULT, DETAILED, CHECKLIST, MAP)

        fun fromWire(v: String?): SummaryFormat? = entries.firstOrNull { it.wire == v }
    }
}
