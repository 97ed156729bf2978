package dev.elrovel.core

/** The cases one ready-to-try message covers, however they surface. */
enum class StartFailureKind {
  INVITE_CODE_INVALID,
  INVITE_CODE_EXPIRED,
  QUOTA_EXHAUSTED,
  UNREACHABLE,
  /**
   * Only OTHER carries extra error detail in its message.
   */
  OTHER,
}
