package dev.elrovel.core

/** Map a token `translation_status` to a [TranslationRoute]; anything other than `translation` or `none` is original. */
fun routeOf(status: String?): TranslationRoute = when (status) {
    "translation" -> TranslationRoute.TRANSLATION
    "none" -> TranslationRoute.NONE_STATUS
    else -> TranslationRoute.ORIGINAL
}
