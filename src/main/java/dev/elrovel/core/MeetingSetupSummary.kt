package dev.elrovel.core

/**
 * The one-line meeting-call description: the scenario label followed by the device assumption.
 *
 * The scenario is a parameter rather than looked up here, so the caller decides which name
 * is shown.
 */
object MeetingSetupSummary {
    /** The scenario label and the speakerphone description, joined by " · ". */
    fun line(scenarioLabel: String, language: AppLanguage): String =
        scenarioLabel + " · " +
            LocalizedText(
                "手机免提 · 一支麦克风全收，靠分离，会认错",
                "Speakerphone · one mic, split by diarization, can be wrong",
            ).get(language)
}
