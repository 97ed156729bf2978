package dev.elrovel.core

import java.io.IOException

/**
 * 中继返回的错误。
 *
 * @param statusCode HTTP 状态码。
 * @param code 中继 `error.code`。未知时为 null。
 * @param failureScope 5xx 时出错的一侧（如上游），未知时为 null。
 */
class RelayException(
  val statusCode: Int,
  val code: String?,
  message: String,
  val failureScope: String? = null,
) : IOException("relay $statusCode ${code ?: ""}: $message")
