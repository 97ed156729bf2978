/*
 * Holds a zh and an en string, and indexing with an AppLanguage returns the matching one.
 */
package dev.elrovel.core

data class LocalizedText(val zh: String, val en: String) {
    operator fun get(language: AppLanguage): String = when (language) {
        AppLanguage.ZH -> zh
        AppLanguage.EN -> en
    }
}
