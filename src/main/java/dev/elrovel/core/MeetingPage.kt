/*
 * Reordering these entries changes which page a stored index means, and MeetingLayout clamps that
 * index to 0..2.
 */
package dev.elrovel.core

/**
 * 会议界面的页；[MeetingLayout.meetingPage] 存的是它的序号。
 */
enum class MeetingPage {
    SPLIT,
    SUBTITLES,
    CARDS,
}
