/*
 * Wraps three relay endpoints as blocking calls that each send the subscription token as a Bearer
 * header, run the request synchronously and read the reply. Every response goes through
 * throwIfFailed before its body is read, so a non-2xx status becomes a RelayException rather than
 * a decode error. Entitlement and key replies are decoded with the shared lenient Json; the chat
 * reply is returned as raw text.
 */
package dev.elrovel.core

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * `moqi-relay` 的 Kotlin 客户端。
 *
 * 用 OkHttp + kotlinx.serialization。所有方法都是阻塞调用（在 IO 协程里用）。
 *
 * 错误约定：非 2xx 抛 [RelayException]（尽量取出中继返回的结构化 `code`）。
 *
 * @param baseUrl 中继地址。
 * @param subscriptionToken 会员订阅 Token。
 */
class RelayClient(
  private val baseUrl: HttpUrl,
  private val subscriptionToken: String,
  private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build(),
) {
  /**
   * Ignoring unknown keys lets the relay add fields without breaking decoding of replies or the
   * error envelope.
   */
  private val json = Json { ignoreUnknownKeys = true }

  // ---- 内部工具 ----

  @Serializable private data class ErrorBody(val code: String? = null, val message: String? = null)
  @Serializable private data class ErrorEnvelope(val error: ErrorBody? = null)

  @Throws(RelayException::class)
  private fun throwIfFailed(r: Response) {
    if (r.isSuccessful) return
    var code: String? = null
    var message: String? = null
    try {
      // A missing or non-JSON body makes decoding throw, which the catch swallows, leaving code
      // and message null.
      val env = json.decodeFromString<ErrorEnvelope>(r.body?.string().orEmpty())
      code = env.error?.code
      message = env.error?.message
    } catch (_: Exception) { /* 非 JSON 错误体 */ }
    /**
     * The message falls back to the HTTP reason phrase, then to fixed text when that is empty; for
     * example, a 503 with a plain-text body yields statusCode 503 and a null code.
     */
    throw RelayException(r.code, code, message ?: r.message.ifEmpty { "无错误正文" })
  }

  // ---- 端点 ----

  /** `GET /v1/entitlement` — 查本期额度与每轨开关。 */
  @Throws(IOException::class)
  fun getEntitlement(): Entitlement {
    val req = Request.Builder()
      .url(baseUrl.newBuilder().addPathSegments("v1/entitlement").build())
      .header("Authorization", "Bearer $subscriptionToken")
      .build()
    // use closes the response even when throwIfFailed throws.
    http.newCall(req).execute().use { r ->
      throwIfFailed(r)
      return json.decodeFromString(r.body!!.string())
    }
  }

  /** `POST /v1/stt/ephemeral {track}` — 为所选轨道铸一个短期 key。 */
  @Throws(IOException::class)
  fun mintSttKey(track: SttTrack): EphemeralSttKey {
    val body = """{"track":"${track.wire}"}""".toRequestBody("application/json".toMediaType())
    val req = Request.Builder()
      .url(baseUrl.newBuilder().addPathSegments("v1/stt/ephemeral").build())
      .header("Authorization", "Bearer $subscriptionToken")
      .post(body)
      .build()
    http.newCall(req).execute().use { r ->
      throwIfFailed(r)
      return json.decodeFromString(r.body!!.string())
    }
  }

  /**
   * `POST /v1/chat/completions` — 把“OpenAI chat 完成请求体”原样转发，收原始 JSON。
   *
   * 用更长的 callTimeout（20s）。
   */
  @Throws(IOException::class)
  fun chatCompletions(bodyJson: String): String {
    val req = Request.Builder()
      .url(baseUrl.newBuilder().addPathSegments("v1/chat/completions").build())
      .header("Authorization", "Bearer $subscriptionToken")
      .post(bodyJson.toRequestBody("application/json".toMediaType()))
      .build()
    // newBuilder keeps the base client's connection pool and dispatcher but raises the call
    // timeout for this request only; a new client is built on every call.
    val longClient = http.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    longClient.newCall(req).execute().use { r ->
      throwIfFailed(r)
      // The body is returned unparsed so the caller decodes the completion itself.
      return r.body!!.string()
    }
  }

}
