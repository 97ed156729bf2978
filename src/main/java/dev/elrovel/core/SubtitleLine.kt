package dev.elrovel.core

/**
 * One line of the transcript: the source text, the translation, and (when
 * known) who spoke.
 */
data class SubtitleLine(
  val text: String,
  val translation: String? = null,
  val speaker: String? = null,
  val isFinal: Boolean,
  /** Source language of the utterance. */
  val sourceLanguage: String? = null,
  val startMs: Int? = null,
)
