/*
 * Serializable sentence record holding a language tag, text and gloss, each allowed to be absent
 * when decoding.
 */
package dev.elrovel.core

import kotlinx.serialization.Serializable

@Serializable
data class KeySentence(
    val lang: String = "",
    val text: String = "",
    val gloss: String = "",
)
