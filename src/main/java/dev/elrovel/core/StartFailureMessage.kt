/*
 * Turns a start-up Throwable into a StartFailureKind, then into an English or Chinese sentence.
 * classify checks the cause chain for a relay error before checking for a transport failure. of
 * chains classify and text, and attaches the exception's class and message as detail only for
 * OTHER. classify never returns INVITE_CODE_EXPIRED, so that sentence comes only from direct calls
 * to text.
 */
package dev.elrovel.core

object StartFailureMessage {
  fun classify(t: Throwable?): StartFailureKind {
    val relay = generateSequence(t) { it.cause }.filterIsInstance<RelayException>().firstOrNull()
    if (relay != null) {
      when {
        relay.statusCode == 401 || relay.statusCode == 403 ->
          return StartFailureKind.INVITE_CODE_INVALID
        // A 429 counts as quota only with a code starting stt_quota; a 429 with a null or other
        // code, and any other relay status, falls through to OTHER.
        relay.statusCode == 429 && relay.code?.startsWith("stt_quota") == true ->
          return StartFailureKind.QUOTA_EXHAUSTED
      }
      return StartFailureKind.OTHER
    }
    if (EndpointFailover.isTransportFailure(t)) return StartFailureKind.UNREACHABLE
    return StartFailureKind.OTHER
  }

  /** The user-facing Start-failure sentence for a classified kind. */
  fun text(kind: StartFailureKind, zh: Boolean, detail: String? = null): String =
    when (kind) {
      StartFailureKind.INVITE_CODE_INVALID ->
        if (zh) "这枚邀请码已失效 —— 请在设置里填写最新邮件里的邀请码。"
        else "This invite code is no longer valid — enter the newest one from your email in Settings."
      StartFailureKind.INVITE_CODE_EXPIRED ->
        if (zh) "这枚邀请码已过期 —— 请在设置里填写最新邮件里的邀请码。"
        else "This invite code has expired — enter the newest one from your email in Settings."
      StartFailureKind.QUOTA_EXHAUSTED ->
        if (zh) "本月的转写额度已用完。换邀请码不会有帮助 —— 请联系我们。"
        else "This month's transcription quota is used up. A new invite code won't help — please contact us."
      StartFailureKind.UNREACHABLE ->
        if (zh) "连不上服务器（备用服务端也试过了）。请检查网络后重试。"
        else "Can't reach the server (the backup was tried too). Check your connection and retry."
      StartFailureKind.OTHER ->
        if (zh) "起会失败：${detail ?: "未知错误"}"
        else "Couldn't start the session: ${detail ?: "unknown error"}"
    }

  fun of(t: Throwable?, zh: Boolean): String {
    val kind = classify(t)
    // For IOException("reset") the detail is "IOException: reset"; a null throwable gives no
    // detail, so the unknown-error fallback is used.
    return text(kind, zh, if (kind == StartFailureKind.OTHER) t?.let { "${it.javaClass.simpleName}: ${it.message}" } else null)
  }
}
