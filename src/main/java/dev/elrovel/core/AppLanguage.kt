package dev.elrovel.core

/**
 * Interface language of the app, with the value used for it on the wire.
 */
enum class AppLanguage(val wire: String) {
    ZH(""), EN("");

    val nativeName: String get() = when (this) {
        ZH -> ""
        EN -> "English"
    }

    companion object {
        fun fromWire(v: String?): AppLanguage? = values().firstOrNull { it.wire == v }

        /**
         * First-launch suggestion from the preferred language tag: Chinese when
         * the tag matches the Chinese prefix, English for everything else.
         */
        fun suggested(preferred: String?): AppLanguage =
            if (preferred?.lowercase()?.startsWith("") == true) ZH else EN
    }
}
