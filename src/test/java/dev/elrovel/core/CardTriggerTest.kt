/*
 * Tests the automatic prompt-card trigger. PromptCardTriggerDriver collects finalized segments
 * and, when polled with a time, reports whether remote speech should fire a card.
 * AutoTriggerNoiseFilter decides what counts as noise, which questions skip the quiet period and
 * what the rate limit allows. TriggerClock turns segment starts and wall time into a running
 * stream time.
 */
package dev.elrovel.core

import dev.elrovel.core.PromptCardTriggerDriver.Outcome
import org.junit.Assert.*
import org.junit.Test

class CardTriggerTest {
    @Test
    fun remoteSpeechFiresAfterAPauseAndAcknowledgementsAndBurstsDoNot() {
        val driver = PromptCardTriggerDriver()
        driver.ingestFinal("0", "Let me tell you about our whole roadmap", isRemote = false, nowMs = 0)
        // Local speech alone never starts a card, so polling returns null.
        assertNull(driver.poll(10_000))
        driver.ingestFinal("1", "How do you price", isRemote = true, nowMs = 1_000)
        driver.ingestFinal("2", " the enterprise plan ", isRemote = true, nowMs = 1_500)
        // Remote segments are joined with one space and trimmed.
        assertEquals("How do you price the enterprise plan", driver.pendingText)
        // At 4,000 it is still waiting, 2,500 ms after the last segment at 1,500; it fires at
        // 4,500, 3,000 ms after that segment.
        assertEquals(Outcome.WAITING, driver.poll(4_000))
        assertEquals(Outcome.FIRE, driver.poll(4_500))
        driver.ingestFinal("3", "We also need single sign-on for every team", isRemote = true, nowMs = 5_000)
        // Three seconds after segment 3, but only 3,500 ms after the fire at 4,500, so the card is
        // rate limited.
        assertEquals(Outcome.RATE_LIMITED, driver.poll(8_000))
        driver.ingestFinal("4", "Can you ship it by Friday?", isRemote = true, nowMs = 8_500)
        assertEquals(Outcome.WAITING, driver.poll(9_000))
        // Segment 4 waits at 9,000 and fires at 9,500, five seconds after the previous fire.
        assertEquals(Outcome.FIRE, driver.poll(9_500))
        driver.ingestFinal("5", "嗯，好的。", isRemote = true, nowMs = 10_000)
        assertEquals(Outcome.FILTERED_AS_NOISE, driver.poll(13_000))
        // Id 5 was already seen, so this text is ignored: no new outcome, and lastOutcome stays
        // the noise result.
        driver.ingestFinal("5", "A replayed segment must not count twice", isRemote = true, nowMs = 14_000)
        assertNull(driver.poll(20_000))
        assertEquals(Outcome.FILTERED_AS_NOISE, driver.lastOutcome)
    }

    @Test
    fun acknowledgementsAreNoiseInBothLanguagesButQuestionsAndContrastsAreNot() {
        for (ack in listOf("Okay, sure.", "Yeah, that makes sense.", "嗯，好的。", "对，对，对", "Uh huh. Right!", "  ", "好的"))
            assertFalse(ack, AutoTriggerNoiseFilter.shouldSuggest(ack))
        for (real in listOf("Okay, but what about pricing?", "Yes. How's the rollout going", "好的，那价格呢",
            "Okay so the budget is fixed at ten", "Sure, but why", "Right, what's next"))
            assertTrue(real, AutoTriggerNoiseFilter.shouldSuggest(real))
    }

    @Test
    fun questionsSkipTheQuietPeriodAndShortenTheRateLimit() {
        assertTrue(AutoTriggerNoiseFilter.shouldSkipQuietPeriod("你们什么时候上线？ "))
        assertFalse(AutoTriggerNoiseFilter.shouldSkipQuietPeriod("When? Next week."))
        assertTrue(AutoTriggerNoiseFilter.rateLimitAllows("多少钱？", 3_000))
        // Questions allow a new card after 3,000 ms; at 2,999 it is still refused.
        assertFalse(AutoTriggerNoiseFilter.rateLimitAllows("how much?", 2_999))
    }

    @Test
    fun theTriggerClockRunsFromTheLastFinalizedStart() {
        val clock = TriggerClock()
        clock.onTranscript(1, 1_000, wallNowMs = 500)
        // The clock is the segment start plus wall time since it arrived: 1,000 + (800 − 500) =
        // 1,300.
        assertEquals(1_300L, clock.now(800))
        clock.onTranscript(1, 9_999, wallNowMs = 900)
        // A repeated sequence number 1 is ignored, so 9,999 does not move the clock: 1,000 + 400.
        assertEquals(1_400L, clock.now(900))
        clock.onTranscript(2, null, wallNowMs = 1_000)
        // A null start keeps the running clock: 1,000 + 500.
        assertEquals(1_500L, clock.now(1_000))
        assertEquals(42L, clock.streamTimeFor(42, 5_000))
        // A given stream time is returned as is; null falls back to now(5,000) = 1,000 + 4,500 =
        // 5,500.
        assertEquals(5_500L, clock.streamTimeFor(null, 5_000))
        clock.reset(10_000)
        // reset starts the clock at zero from wall time 10,000, so 250 ms later it reads 250.
        assertEquals(250L, clock.now(10_250))
    }
}
