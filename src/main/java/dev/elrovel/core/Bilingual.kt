package dev.elrovel.core

import kotlinx.serialization.Serializable

/**
 * Pair of Chinese and English text.
 */
@Serializable
data class Bilingual(
    val zh: String,
    val en: String,
)
