package dev.elrovel.core

/**
 * Resolve a session's peer language tag from the user's stored choice + the active
 * interface language.
 *
 * Rules:
 * 1. If the user's stored value is a supported [SonioxLanguage] code AND isn't the interface
 *    language, use it.
 * 2. Otherwise fall back to the opposite-of-interface-language default. This covers a missing
 *    (null) value, unsupported codes, and the case of the stored peer equalling the interface
 *    language.
 */
object PeerLanguage {
    /** Returns a non-blank tag. Never throws. */
    fun resolve(stored: String?, interfaceLanguage: AppLanguage): String {
        // The fallback is always the other member of zh/en, so it is never blank.
        val candidate = opposite(interfaceLanguage)
        // Stored "zh" with interface ZH is rejected as self and yields "en", the same as a null or
        // unsupported code.
        return when {
            // (a) valid + non-self
            stored != null &&
                SonioxLanguage.isSupported(stored) &&
                stored != interfaceLanguage.wire -> stored
            // (b) null / self / unrecognised code
            else -> candidate
        }
    }

    /** "If interface=zh, peer=en; otherwise peer=zh." */
    fun opposite(interfaceLanguage: AppLanguage): String =
        if (interfaceLanguage == AppLanguage.ZH) "en" else "zh"
}
