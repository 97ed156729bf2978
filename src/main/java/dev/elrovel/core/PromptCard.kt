/*
 * Models a prompt card decoded from JSON, mapping snake_case keys to camelCase properties.
 */
package dev.elrovel.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as empty or false.
 */
@Serializable
data class PromptCard(
    @SerialName("schema_version") val schemaVersion: String = "",
    val points: List<String> = emptyList(),
    @SerialName("key_sentences") val keySentences: List<KeySentence> = emptyList(),
    @SerialName("continues_previous_question") val continuesPreviousQuestion: Boolean = false,
)
