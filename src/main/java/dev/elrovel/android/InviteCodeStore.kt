package dev.elrovel.android

import android.content.Context

import dev.elrovel.core.InviteCodeShape

class InviteCodeStore(context: Context) {
    private val sp = context.getSharedPreferences("moqi", Context.MODE_PRIVATE)

    /** The stored relay invite, normalized, or null. */
    fun load(): String? = sp.getString(KEY, null)?.let(InviteCodeShape::normalize)

    /**
     * Persist a normalized invite, committing synchronously. Returns false if it was not shaped
     * like an invite (nothing is written).
     */
    fun save(code: String): Boolean {
        // Invalid input returns before any edit, so a previously stored invite survives.
        val normalized = InviteCodeShape.normalize(code) ?: return false
        sp.edit().putString(KEY, normalized).commit()
        return true
    }

    fun clear() {
        // Removing the key makes load and masked return null.
        sp.edit().remove(KEY).commit()
    }

    /** The display form showing only the last four characters, or null when unset. */
    fun masked(): String? = load()?.let { "reltok_\u2026" + it.takeLast(4) }

    private companion object {
        /**
         * Renaming this key orphans invites already saved under it.
         */
        const val KEY = "moqi.relay.token.v1"
    }
}
