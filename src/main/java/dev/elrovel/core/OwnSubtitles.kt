/*
 * Decides which transcript lines and speaker tags are drawn, depending on whether the user has
 * chosen to see their own subtitles. visible filters a whole list with the same rule listed
 * applies to one line, so the two never disagree.
 */
package dev.elrovel.core

/**
 * Whether the call's subtitles include the local speaker, in addition to the remote
 * participant. A line whose speaker could not be tagged (`isRemote == null`) is always shown.
 */
public object OwnSubtitles {

    /**
     * With the toggle off, only a line tagged local (isRemote false) is hidden; true and null both
     * pass.
     */
    public fun listed(showOwnSubtitles: Boolean, isRemote: Boolean?): Boolean =
        showOwnSubtitles || isRemote != false

    /**
     * Pane title, so the toggle reads as doing something when it is on.
     */
    public fun paneTitle(showOwnSubtitles: Boolean): TranscriptPaneTitle =
        if (showOwnSubtitles) TranscriptPaneTitle.SUBTITLES else TranscriptPaneTitle.THEM

    /**
     * Lines the list draws: all of them while the toggle is on, otherwise those [listed] keeps.
     */
    public fun <T> visible(
        lines: List<T>,
        showOwnSubtitles: Boolean,
        isRemote: (T) -> Boolean?,
    ): List<T> =
        if (showOwnSubtitles) lines else lines.filter { listed(false, isRemote(it)) }

    /** Whether a line shows its speaker tag: while the toggle is on, or when the speaker is unknown. */
    public fun tagShown(showOwnSubtitles: Boolean, isRemote: Boolean?): Boolean =
        showOwnSubtitles || isRemote == null
}
