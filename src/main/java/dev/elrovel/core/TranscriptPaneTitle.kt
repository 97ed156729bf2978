package dev.elrovel.core

/** Which caption surface a transcript pane hosts; [wire] is its string form. */
enum class TranscriptPaneTitle(val wire: String) {
    /**
     * Callers see the wire strings, and enum names can change without affecting them.
     */
    THEM("them"),
    SUBTITLES("subtitles"),
}
