package dev.elrovel.android

import android.content.Context
import dev.elrovel.core.SonioxSessionConfig
import java.io.File
import org.json.JSONObject

/**
 * Optional config read from the app's private files dir as `dev.json`.
 */
data class AppConfig(
    val relayBaseUrl: String,
    val subscriptionToken: String,
) {
    /** Where the servers are; read from the same file whether or not it holds a token. */
    data class Servers(val relayBaseUrl: String, val backupRelayBaseUrl: String?, val sttEndpoint: String)

    companion object {
        /** The private file the config is read from. */
        fun devFile(context: Context): File = File(context.filesDir, "dev.json")

        /**
         * Returns the parsed config, or null when the file is absent or carries no usable
         * `subscriptionToken`. Never throws: a malformed/partial/non-JSON file is treated as
         * absent. A missing or blank `relayBaseUrl` falls back to the default relay.
         */
        fun load(context: Context): AppConfig? {
            val file = devFile(context)
            if (!file.exists()) return null
            // readText and the JSONObject constructor can throw; runCatching turns any such
            // failure into null.
            return runCatching {
                val json = JSONObject(file.readText())
                // runCatching is inline, so this return exits load itself with null instead of
                // producing a result.
                val token = json.optString("subscriptionToken").takeIf { it.isNotBlank() }
                    ?: return null
                val relayBaseUrl = json.optString("relayBaseUrl").takeIf { it.isNotBlank() }
                    ?: "https://relay.example"
                AppConfig(relayBaseUrl, token)
            }.getOrNull()
        }

        /** Each missing or blank key, and a malformed file, keeps the shipped address. */
        fun servers(context: Context): Servers {
            val json = runCatching { JSONObject(devFile(context).readText()) }.getOrNull()
            fun setting(key: String) = json?.optString(key)?.takeIf { it.isNotBlank() }
            return Servers(
                setting("relayBaseUrl") ?: "https://relay.example",
                setting("backupRelayBaseUrl") ?: "https://fallback.example",
                setting("sttEndpoint") ?: SonioxSessionConfig.STREAMING_ENDPOINT,
            )
        }
    }
}
