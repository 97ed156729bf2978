package dev.elrovel.core

/**
 * Interface language of the app, with the value used for it on the wire.
 */
enum class AppLanguage(val wire: String) {
    ZH("zh"), EN("en");

    val nativeName: String get() = when (this) {
        ZH -> "中文"
        EN -> "English"
    }

    companion object {
        fun fromWire(v: String?): AppLanguage? = values().firstOrNull { it.wire == v }

        /**
         * First-launch suggestion from the preferred language tag: Chinese when
         * the tag matches the Chinese prefix, English for everything else.
         */
        fun suggested(preferred: String?): AppLanguage =
            if (preferred?.lowercase()?.startsWith("zh") == true) ZH else EN
    }
}
