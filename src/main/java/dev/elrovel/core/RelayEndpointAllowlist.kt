package dev.elrovel.core

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Entitlement `relay_endpoints` allowlist. An endpoint is accepted only if it is an `https` URL without
 * userinfo whose host ends with one of [ALLOWED_HOST_SUFFIXES].
 */
object RelayEndpointAllowlist {

    /**
     * Host suffixes an allowed relay endpoint may end with: the hosts of the shipped relay and of its
     * shipped fallback.
     */
    val ALLOWED_HOST_SUFFIXES = listOf("relay.example", "fallback.example")

    /**
     * True if [raw] (a host name) ends with one of [ALLOWED_HOST_SUFFIXES]. The host is lowercased and one
     * trailing `.` is dropped first; an empty host never matches.
     */
    fun hostMatches(raw: String): Boolean {
        var host = raw.lowercase(Locale.ROOT)
        if (host.endsWith(".")) host = host.dropLast(1)
        if (host.isEmpty()) return false
        return ALLOWED_HOST_SUFFIXES.any { suffix -> host.endsWith(suffix) }
    }

    /**
     * True if [raw] is a parseable `https://` URL without userinfo whose host passes [hostMatches]. Anything
     * else (non-https scheme, off-domain host, unparseable) is denied.
     */
    fun isAllowed(raw: String): Boolean {
        val url = raw.trim().toHttpUrlOrNull() ?: return false
        if (url.scheme != "https") return false
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return false // no userinfo
        return hostMatches(url.host)
    }

    /**
     * Rebuilds [raw] as `https://<host>`, appending `:<port>` only when the port is not 443. The host is
     * lowercased; path, query and userinfo are dropped. Returns null if [raw] does not parse. Does not check
     * the allowlist itself — [sanitize] filters with [isAllowed] first.
     */
    fun canonicalized(raw: String): String? {
        val url = raw.trim().toHttpUrlOrNull() ?: return null
        return "https://" + url.host.lowercase(Locale.ROOT).trimEnd('.') +
            (if (url.port == 443) "" else ":" + url.port)
    }

    /**
     * The lowercased host of [raw], or null if [raw] does not parse.
     */
    fun normalizedHost(raw: String): String? =
        raw.trim().toHttpUrlOrNull()?.host?.lowercase(Locale.ROOT)?.trimEnd('.')

    /**
     * Keeps only the entries allowed by [isAllowed] and maps them to their [canonicalized] form.
     */
    fun sanitize(raw: List<String>): List<String> =
        raw.filter { isAllowed(it) }.mapNotNull(::canonicalized)
}
