/*
 * Tests EndpointFailoverState, which moves between a primary and a backup URL when noteFailure
 * sees a transport failure. It also tests StartFailureMessage.classify, which sorts start errors
 * into kinds.
 */
package dev.elrovel.core

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EndpointFailoverTest {
    @Test
    fun anUnreachablePrimarySwitchesToTheFallbackAndBack() {
        val state = EndpointFailoverState("http://primary", "http://backup")
        assertTrue(state.noteFailure(ConnectException("refused")))
        assertEquals("http://backup", state.current)
        // A ConnectException found as a cause still counts, and a second failure switches back to
        // the primary.
        assertTrue(state.noteFailure(IOException("wrapped", ConnectException())))
        assertTrue(state.isOnPrimary)
    }

    @Test
    fun aRelayThatAnsweredIsNotATransportFailure() {
        val state = EndpointFailoverState("http://primary", "http://backup")
        // A relay error status, an upstream timeout and a non-I/O error do not count as
        // unreachable, so noteFailure returns false and the endpoint stays on the primary.
        assertFalse(state.noteFailure(RelayException(500, "upstream", "boom")))
        assertFalse(state.noteFailure(RelayUpstreamTimeout(InterruptedIOException("timeout"))))
        assertFalse(state.noteFailure(IllegalStateException("not I/O")))
        assertTrue(state.isOnPrimary)
        // classify also looks through causes, and the upstream timeout is OTHER, not UNREACHABLE.
        assertEquals(StartFailureKind.UNREACHABLE, StartFailureMessage.classify(RuntimeException(ConnectException())))
        assertEquals(StartFailureKind.OTHER, StartFailureMessage.classify(RelayUpstreamTimeout(InterruptedIOException())))
    }

    @Test
    fun aMissingOrRepeatedFallbackLeavesOneEndpoint() {
        // No failover when the backup is missing, equal to the primary or blank.
        assertFalse(EndpointFailoverState("http://primary", null).canFailover)
        assertFalse(EndpointFailoverState("http://primary", "http://primary").canFailover)
        assertFalse(EndpointFailoverState("http://primary", " ").canFailover)
    }
}
