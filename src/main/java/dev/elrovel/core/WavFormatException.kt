package dev.elrovel.core

/** WAV 喂入格式不合规（非 48k/单声道/非 int16/float32、不是 WAV 等）。 */
class WavFormatException(message: String) : IllegalArgumentException(message)
