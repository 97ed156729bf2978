/*
 * Holds the settings for one realtime speech-to-text session and turns them into the JSON
 * configuration message. The fixed model, audio format and endpoint URL live in the companion
 * object.
 */
package dev.elrovel.core

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Soniox realtime STT session configuration. `toWireJson()` builds the JSON session
 * configuration message.
 */
data class SonioxSessionConfig(
    val apiKey: String,
    val mode: SonioxTranslationMode,
    val enableEndpointDetection: Boolean = true,
    val enableSpeakerDiarization: Boolean = false,
) {
    fun toWireJson(): String =
        buildJsonObject {
            // The API key is sent inside the configuration message body itself.
            put("api_key", apiKey)
            put("model", MODEL)
            put("audio_format", AUDIO_FORMAT)
            put("sample_rate", SAMPLE_RATE)
            put("num_channels", NUM_CHANNELS)
            put("enable_endpoint_detection", enableEndpointDetection)
            // None adds no translation object. OneWay nests type one_way with the target language,
            // and TwoWay nests type two_way with both languages.
            when (val m = mode) {
                is SonioxTranslationMode.None -> Unit
                is SonioxTranslationMode.OneWay ->
                    putJsonObject("translation") {
                        put("type", "one_way")
                        put("target_language", m.targetLanguage)
                    }
                is SonioxTranslationMode.TwoWay ->
                    putJsonObject("translation") {
                        put("type", "two_way")
                        put("language_a", m.languageA)
                        put("language_b", m.languageB)
                    }
            }
            // Turning on diarization also turns on language identification. When it is off,
            // neither key is written at all.
            if (enableSpeakerDiarization) {
                put("enable_speaker_diarization", true)
                put("enable_language_identification", true)
            }
        }.toString()

    companion object {
        const val STREAMING_ENDPOINT = "wss://stt-rt.soniox.com/transcribe-websocket"
        const val MODEL = "stt-rt-v5"
        // Declares the audio as signed 16-bit little-endian PCM, 16000 samples per second, one
        // channel.
        const val AUDIO_FORMAT = "s16le"
        const val SAMPLE_RATE = 16_000
        const val NUM_CHANNELS = 1
    }
}
