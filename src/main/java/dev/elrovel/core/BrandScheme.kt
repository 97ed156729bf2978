/*
 * Defines a fixed set of brand accent schemes and turns a stored id back into one of them. Each
 * scheme pairs a localized name with a light-mode and a dark-mode colour. The companion holds
 * seven instances, lists them in ALL, and named() maps an id, such as one saved under PREF_KEY, to
 * its scheme.
 */
package dev.elrovel.core

/** One brand accent colour scheme, with opaque ARGB values for light and dark mode. */
data class BrandScheme(
    val id: String,
    val displayName: LocalizedText,
    val lightArgb: Long,
    val darkArgb: Long,
) {
    /**
     * named() matches ids exactly and case-sensitively, so named("Teal"), named(null) and any id
     * not in ALL all return INDIGO.
     */
    companion object {
        /** Preference key for the selected scheme. */
        const val PREF_KEY: String = "moqi.appearance.brandScheme.v1"

        val INDIGO: BrandScheme = BrandScheme(
            "indigo",
            LocalizedText("靛紫（默认）", "Indigo (default)"),
            0xFF4F46E5, 0xFF6B62EA,
        )
        val TEAL: BrandScheme = BrandScheme(
            "teal",
            LocalizedText("深青", "Deep teal"),
            0xFF046595, 0xFF057CB8,
        )
        val MAGENTA: BrandScheme = BrandScheme(
            "magenta",
            LocalizedText("品红", "Magenta"),
            0xFFB1098F, 0xFFD80BAF,
        )
        val MUTED_PLUM: BrandScheme = BrandScheme(
            "mutedPlum",
            LocalizedText("灰紫", "Dusty plum"),
            0xFF814D7F, 0xFF9E5F9C,
        )
        val GOLD: BrandScheme = BrandScheme(
            "gold",
            LocalizedText("金黄", "Golden yellow"),
            0xFF6F5900, 0xFF8E7200,
        )
        val GREEN: BrandScheme = BrandScheme(
            "green",
            LocalizedText("自然绿", "Nature green"),
            0xFF126428, 0xFF188735,
        )
        val STEEL: BrandScheme = BrandScheme(
            "steel",
            LocalizedText("钢灰", "Steel grey"),
            0xFF4A5259, 0xFF717678,
        )

        /** All schemes, in order. */
        val ALL: List<BrandScheme> = listOf(INDIGO, TEAL, MAGENTA, MUTED_PLUM, GOLD, GREEN, STEEL)

        /**
         * Taken from INDIGO, so the default id always agrees with the fallback in named().
         */
        val DEFAULT_ID: String = INDIGO.id

        /** Resolve an id, falling back to the default. */
        fun named(id: String?): BrandScheme = ALL.firstOrNull { it.id == id } ?: INDIGO
    }
}
