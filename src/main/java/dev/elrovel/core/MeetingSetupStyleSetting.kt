package dev.elrovel.core

/**
 * The persisted meeting setup style, with its own key and default.
 */
object MeetingSetupStyleSetting {
    /** The key the choice is stored under. */
    const val KEY: String = "moqi.meeting.setupStyle.v1"

    /** Used when nothing, or an unknown value, is stored. */
    val DEFAULT: MeetingSetupStyle = MeetingSetupStyle.EXPANDED
}
