package dev.elrovel.android

import android.content.Context
import android.content.SharedPreferences
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLanguage
import dev.elrovel.core.MeetingMode
import dev.elrovel.core.PeerLanguage
import dev.elrovel.core.PromptScenario
import dev.elrovel.core.SonioxLanguage

/**
 * Small persisted UI prefs.
 */
class Prefs(context: Context) {
    /**
     * putString with a null value removes the key, so clearing uiLanguage or mode reads back as
     * null.
     */
    private val sp: SharedPreferences = context.getSharedPreferences("moqi", Context.MODE_PRIVATE)

    /** The interface language. Null means the user has not
     *  yet made an explicit choice. */
    var uiLanguage: AppLanguage?
        get() = AppLanguage.fromWire(sp.getString(KEY_UI_LANGUAGE, null))
        set(v) = sp.edit().putString(KEY_UI_LANGUAGE, v?.wire).apply()

    /**
     * Without a stored code, the value is resolved from the interface language.
     */
    fun peerLanguage(interfaceLanguage: AppLanguage): String = PeerLanguage.resolve(
        sp.getString(KEY_PEER_LANGUAGE, null),
        interfaceLanguage,
    )
    /**
     * Unsupported codes return false and leave the stored value untouched.
     */
    fun setPeerLanguage(code: String): Boolean =
        if (SonioxLanguage.isSupported(code)) {
            // apply() writes asynchronously; the in-memory value is visible at once.
            sp.edit().putString(KEY_PEER_LANGUAGE, code).apply()
            true
        } else {
            false
        }

    /** Without a stored choice this follows the interface language; a
     *  persisted manual choice wins. */
    fun meetingLanguage(interfaceLanguage: AppLanguage): String = MeetingLanguage.resolve(
        sp.getString(KEY_MEETING_LANGUAGE, null),
        interfaceLanguage,
    )

    fun setMeetingLanguage(code: String): Boolean =
        if (SonioxLanguage.isSupported(code)) {
            sp.edit().putString(KEY_MEETING_LANGUAGE, code).apply()
            true
        } else {
            false
        }

    var scenario: PromptScenario
        get() = PromptScenario.fromWire(sp.getString(KEY_SCENARIO, null))
        set(v) = sp.edit().putString(KEY_SCENARIO, v.wire).apply()

    /** Whether the session log is written. Defaults on. */
    var sessionLogEnabled: Boolean
        get() = sp.getBoolean(KEY_SESSION_LOG, true)
        set(v) = sp.edit().putBoolean(KEY_SESSION_LOG, v).apply()

    /** Null until a mode has been chosen (or when the stored value matches no mode). */
    var mode: MeetingMode?
        get() = sp.getString(KEY_MODE, null)
            ?.let { wire -> MeetingMode.entries.firstOrNull { it.wire == wire } }
        set(v) = sp.edit().putString(KEY_MODE, v?.wire).apply()

    /**
     * Renaming any key orphans values already stored under the old string.
     */
    private companion object {
        const val KEY_MODE = "moqi.meeting.mode"
        const val KEY_SCENARIO = "moqi.meeting.scenario"
        const val KEY_PEER_LANGUAGE = "moqi.peer.language.v1"
        const val KEY_MEETING_LANGUAGE = "moqi.meeting.language.v1"
        const val KEY_SESSION_LOG = "moqi.session.log.enabled.v1"
        const val KEY_UI_LANGUAGE = "moqi.ui.language.v1"
    }
}
