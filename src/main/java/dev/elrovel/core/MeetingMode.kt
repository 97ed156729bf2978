/*
 * Lists the two meeting modes, each with a wire string, a bilingual title and subtitle, and
 * whether prompt cards are shown. translationRoute chooses the Soniox translation setup. Face to
 * face translates both ways between the peer language and the interface language's wire code. An
 * online meeting translates only into the peer language.
 */
package dev.elrovel.core

enum class MeetingMode(val wire: String) {
    FACE_TO_FACE("faceToFace"),
    ONLINE_MEETING("onlineMeeting"),
    ;

    val title: LocalizedText
        get() = when (this) {
            FACE_TO_FACE -> LocalizedText("面对面互译", "Face to face")
            ONLINE_MEETING -> LocalizedText("线上会议", "Online meeting")
        }

    val subtitle: LocalizedText
        get() = when (this) {
            FACE_TO_FACE -> LocalizedText(
                "手机平放在两人中间，上下分屏各看各的语言。不出提示卡。",
                "Lay the phone between you. Each half shows one language. No prompt cards.",
            )
            ONLINE_MEETING -> LocalizedText(
                "手机开外放，同时收我和对方。上半屏提示卡、下半屏字幕。开始后需要先单独说几秒做说话人标定。",
                "Phone on speaker, picking up both you and the other party. Prompt cards on top, subtitles below. You will speak alone for a few seconds first so it can identify your voice.",
            )
        }

    val usesPromptCards: Boolean
        get() = when (this) {
            FACE_TO_FACE -> false
            ONLINE_MEETING -> true
        }

    fun translationRoute(
        interfaceLanguage: AppLanguage,
        peerLanguage: String,
    ): SonioxTranslationMode {
        return when (this) {
            FACE_TO_FACE -> SonioxTranslationMode.TwoWay(
                languageA = peerLanguage,
                languageB = interfaceLanguage.wire,
            )
            // Only the peer language is used here, and interfaceLanguage has no effect for this
            // mode.
            ONLINE_MEETING -> SonioxTranslationMode.OneWay(targetLanguage = peerLanguage)
        }
    }
}
