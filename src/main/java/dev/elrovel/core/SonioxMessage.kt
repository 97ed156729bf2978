/*
 * Decodes one JSON result message from the streaming speech API into tokens, processing-time
 * counters and optional error fields; any field missing from the JSON keeps its default.
 */
package dev.elrovel.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Top-level result message the Soniox WebSocket API streams back. */
@Serializable
data class SonioxMessage(
    val tokens: List<SonioxToken> = emptyList(),
    @SerialName("final_audio_proc_ms") val finalAudioProcMs: Int? = null,
    @SerialName("total_audio_proc_ms") val totalAudioProcMs: Int? = null,
    @SerialName("error_code") val errorCode: Int? = null,
    @SerialName("error_message") val errorMessage: String? = null,
) {
    companion object {
        /**
         * Unknown keys are skipped so extra server fields don't break decoding, while strict mode
         * still rejects malformed JSON.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = false }
        fun parse(raw: String): SonioxMessage = json.decodeFromString(serializer(), raw)
    }
}
