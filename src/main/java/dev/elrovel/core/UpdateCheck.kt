package dev.elrovel.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Update discovery from a JSON manifest. Every trust boundary here is explicit: the manifest's
 * `schema` (anything but the current integer is refused outright — no best-effort parsing of an
 * unknown format), a strictly GREATER `build`, and a download URL that must be https on a host
 * in [MoqiEndpoints.DOWNLOAD_HOSTS] without inline credentials. A refused manifest degrades to
 * "no update", never to an error.
 */
object UpdateCheck {
    /**
     * Any other value, including 2, refuses an otherwise valid manifest.
     */
    const val SCHEMA: Int = 1

    /** A strictly newer release that passed every trust check. */
    data class Available(val build: Int, val version: String?, val url: String)

    /**
     * Evaluate a fetched [manifestJson] against the [currentBuild]; null means "no update" for
     * ANY reason (malformed, wrong schema, not newer, untrusted host).
     */
    fun decide(
        manifestJson: String,
        currentBuild: Int,
        allowedHosts: List<String> = MoqiEndpoints.DOWNLOAD_HOSTS,
    ): Available? {
        val root =
            try {
                // jsonObject throws when the root is an array or primitive, so that also ends as
                // null.
                Json.parseToJsonElement(manifestJson).jsonObject
            } catch (_: Exception) {
                return null
            }

        // Every field is read LENIENTLY: a wrong type (a string where a number belongs) is the
        // same "no update" as a missing field, never a crash. schema is refused unless it is
        // EXACTLY the integer 1.
        if (root.intNumber("schema") != SCHEMA) return null
        val build = root.intNumber("build") ?: return null
        /**
         * An equal build is not an update.
         */
        if (build <= currentBuild) return null

        val version =
            try {
                (root["version"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            } catch (_: Exception) {
                null
            }

        /**
         * Path platforms.android.apk.url. A missing level or wrong type is "no update". A
         * non-string url gives its text, which then fails the URL check.
         */
        val url =
            try {
                (((root["platforms"] as? JsonObject)?.get("android") as? JsonObject)
                    ?.get("apk") as? JsonObject)?.get("url")
                    ?.let { (it as? JsonPrimitive)?.content }
            } catch (_: Exception) {
                null
            } ?: return null
        if (!isAllowedDownloadUrl(url, allowedHosts)) return null

        return Available(build, version, url)
    }

    /**
     * A JSON NUMBER as an exact int, or null for anything that is not one. Strings are refused
     * even when numeric ("1" is not 1).
     */
    private fun JsonObject.intNumber(key: String): Int? =
        try {
            (get(key) as? JsonPrimitive)
                ?.takeUnless { it.isString }
                ?.content?.toIntOrNull()
        } catch (_: Exception) {
            // Values like 1.0, 1e0 or anything beyond Int range also end here as null, via
            // toIntOrNull.
            null
        }

    /** Whether [url] is an https URL on one of [allowedHosts] without inline credentials. */
    fun isAllowedDownloadUrl(
        url: String,
        allowedHosts: List<String> = MoqiEndpoints.DOWNLOAD_HOSTS,
    ): Boolean {
        // Anything not http or https fails to parse.
        val parsed = url.toHttpUrlOrNull() ?: return false
        // Plain http is refused.
        if (parsed.scheme != "https") return false
        // Exact match only. OkHttp lowercases the host, so allowed entries must be lowercase, and
        // subdomains do not match.
        if (parsed.host !in allowedHosts) return false
        // Inline credentials are never legitimate in a download URL.
        return parsed.username.isEmpty() && parsed.password.isEmpty()
    }

    /**
     * Fetch the manifest and decide. A fetch failure (any transport error, non-2xx, or body
     * decoding) is "no update".
     */
    fun fetchAndDecide(
        currentBuild: Int,
        manifestUrl: String = MoqiEndpoints.UPDATE_MANIFEST_URL,
        http: OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build(),
    ): Available? {
        val body =
            try {
                http
                    .newCall(
                        Request.Builder()
                            .url(manifestUrl)
                            .get()
                            .build(),
                    )
                    .execute()
                    .use { response ->
                        if (!response.isSuccessful) return null
                        // An empty body fails parsing in decide, giving "no update". The return
                        // null above leaves fetchAndDecide, and use still closes the response.
                        response.body?.string() ?: ""
                    }
            } catch (_: Exception) {
                // This also catches a manifestUrl that Request.Builder rejects.
                return null
            }
        // This always checks against the default allowed hosts.
        return decide(body, currentBuild)
    }
}
