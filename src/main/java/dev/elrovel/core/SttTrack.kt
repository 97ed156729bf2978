package dev.elrovel.core

/** A caption track and its wire name. */
enum class SttTrack(val wire: String) {
  /**
   * Wire names are fixed strings, so renaming a constant leaves them unchanged.
   */
  REMOTE("remote"),
  LOCAL("local"),
}
