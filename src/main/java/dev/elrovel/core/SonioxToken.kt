package dev.elrovel.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One token in a Soniox token stream.
 *
 * Routing is done by [translationStatus]; [language] is the detected language of the token.
 */
@Serializable
data class SonioxToken(
    val text: String = "",
    @SerialName("start_ms") val startMs: Int? = null,
    @SerialName("end_ms") val endMs: Int? = null,
    val confidence: Double = 0.0,
    @SerialName("is_final") val isFinal: Boolean = false,
    /** Detected language of this token. */
    val language: String? = null,
    val speaker: String? = null,
    /** Translation status of the token, e.g. "none" or "translation". */
    @SerialName("translation_status") val translationStatus: String? = null,
    /** The language this token was translated from, if any. */
    @SerialName("source_language") val sourceLanguage: String? = null,
)
