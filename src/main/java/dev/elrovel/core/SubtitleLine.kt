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
  /** Absolute start time, when known; wins over [startMs]. */
  val startEpochMs: Long? = null,
  /** Local wall-clock time at which the line arrived. */
  val arrivalEpochMs: Long? = null,
)
