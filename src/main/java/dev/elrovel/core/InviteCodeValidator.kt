package dev.elrovel.core

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks an invite code against the server by calling an auth-required
 * GET endpoint with the code as a bearer token. A 2xx reply means valid,
 * 401 means invalid, anything else (including network errors) is transient.
 */
public class InviteCodeValidator(
    private val baseUrl: String = "https://relay.example",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .build(),
) {
    public fun validate(code: String): InviteCodeOutcome {
        // A malformed base URL yields Transient, not Invalid, so configuration problems never
        // reject a code.
        val httpUrl = baseUrl.toHttpUrlOrNull() ?: return InviteCodeOutcome.Transient("no-endpoint")
        val url = httpUrl.newBuilder().addPathSegments("v1/entitlement").build()
        return try {
            // Built inside the try: a code with a character no header may hold throws here.
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $code")
                .get()
                .build()
            // use closes the response body on every branch.
            client.newCall(request).execute().use { response ->
                when {
                    response.code in 200..299 -> InviteCodeOutcome.Valid
                    // Only 401 means Invalid; 403, 404 and 5xx all fall through to Transient.
                    response.code == 401 -> InviteCodeOutcome.Invalid
                    else -> InviteCodeOutcome.Transient("http-${response.code}")
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable turns timeouts and I/O errors into a retryable outcome instead of
            // throwing to the caller.
            InviteCodeOutcome.Transient(t.javaClass.simpleName)
        }
    }
}
