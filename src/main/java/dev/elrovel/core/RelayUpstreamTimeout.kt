package dev.elrovel.core

import java.io.IOException
import java.io.InterruptedIOException

/**
 * The relay ANSWERED but the upstream behind it timed out. Kept distinct from other I/O failures
 * so callers can tell a reachable relay with a stalled upstream apart from an unreachable relay.
 */
class RelayUpstreamTimeout(cause: InterruptedIOException) : IOException(
    "relay reachable, upstream timed out: ${cause.message}",
    cause,
)
