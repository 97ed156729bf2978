package dev.elrovel.core

/**
 * The panes of the meeting view, each with its wire name.
 */
enum class MeetingPane(val wire: String) {
    /**
     * The wire string, not the enum name, is the external identifier.
     */
    CARDS("cards"),

    /** The subtitles pane. */
    SUBTITLES("subtitles"),
}
