package dev.elrovel.android

import android.content.Context
import android.content.SharedPreferences

import dev.elrovel.core.MeetingLayout

import org.json.JSONObject

/**
 * The meeting page's remembered shape, stored in shared preferences as one JSON
 * object under one key rather than one key per field.
 */
class MeetingLayoutStore(context: Context) {
    private val sp = context.getSharedPreferences("moqi", android.content.Context.MODE_PRIVATE)

    fun load(): MeetingLayout {
        // Any failure to read or build the stored layout gives the default layout.
        val raw = sp.getString(KEY, null) ?: return MeetingLayout.DEFAULT
        // Malformed JSON throws and is caught here. A missing field falls back to its own default,
        // so the other stored fields still load.
        return runCatching {
            val o = JSONObject(raw)
            MeetingLayout(
                promptFraction = o.optDouble("promptFraction", MeetingLayout.DEFAULT.promptFraction),
                fontStep = o.optInt("fontStep", MeetingLayout.DEFAULT.fontStep),
                meetingPage = o.optInt("meetingPage", MeetingLayout.DEFAULT.meetingPage),
                faceToFacePage = o.optInt("faceToFacePage", MeetingLayout.DEFAULT.faceToFacePage),
            )
        }.getOrDefault(MeetingLayout.DEFAULT)
    }

    fun save(l: MeetingLayout) {
        // Read-modify-write, so other fields stored in the same object are kept.
        val obj = sp.getString(KEY, null)
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
        obj.put("promptFraction", l.promptFraction)
        obj.put("fontStep", l.fontStep)
        obj.put("meetingPage", l.meetingPage)
        obj.put("faceToFacePage", l.faceToFacePage)
        // apply() writes to disk asynchronously, but the next load already sees the new value in
        // memory.
        sp.edit().putString(KEY, obj.toString()).apply()
    }

    fun update(mutate: (MeetingLayout) -> MeetingLayout) = save(mutate(load()))

    private companion object {
        const val KEY = "moqi.meeting.layout.v1"
    }
}
