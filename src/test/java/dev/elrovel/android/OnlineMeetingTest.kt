/*
 * Drives the online-meeting screen end to end under Robolectric against StandIn processes.
 * Meetings.prepare, servers and mic set the interface language, mode, dev.json and the microphone
 * feed, Meetings.start opens the meeting, and Meetings.play adds the other side's voice. Each test
 * then waits on visible text through compose.await, and checks layout state in MeetingLayoutStore
 * or the session log on disk. Both StandIn class rules run for the whole class: one accepts TOKEN
 * and refuses REFUSED, the other has a zero token limit. Meetings.close runs after every test, and
 * inside the cardFailures loop, so each meeting starts on its own.
 */
package dev.elrovel.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.elrovel.android.Meetings.app
import dev.elrovel.android.Meetings.await
import dev.elrovel.android.Meetings.say
import dev.elrovel.android.Meetings.silence
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingMode
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h780dp")
class OnlineMeetingTest {
    companion object {
        const val TOKEN = "reltok_onlinemeeting01"
        const val REFUSED = "reltok_cardrefused0001"
        @ClassRule @JvmField val standIn = StandIn("--tokens", TOKEN, "--refused-tokens", REFUSED)
        /**
         * Same accepted token but --token-limit 0; cardFailures points the app here to get an
         * http-429 quota refusal on the card request while the meeting itself still starts.
         */
        @ClassRule @JvmField val noChatQuota = StandIn("--tokens", TOKEN, "--token-limit", "0")
    }

    /**
     * An empty rule launches no activity itself; the screen is opened through Meetings.start.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = Meetings.close()

    /**
     * Searches the unmerged tree, so a label inside a larger clickable row is found by its own
     * text. It returns the node list instead of asserting, so callers can test presence and
     * absence and poll it inside await.
     */
    private fun texts(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes()

    /**
     * One voice alone until calibration settles on it, then the other side asks and a card comes.
     * The user joined with an invite; dev.json's own token, which the relay refuses, only turns
     * cards on: they go out under the invite, as the session does.
     */
    private fun calibrateThenCard() {
        // Chinese interface, with the meeting language set to English on the next line, so
        // recognized speech is English while labels and buttons are Chinese.
        Meetings.prepare(AppLanguage.ZH, MeetingMode.ONLINE_MEETING, invite = TOKEN)
        Prefs(app).setMeetingLanguage("en")
        Meetings.servers(standIn, REFUSED)
        // The microphone hears only the m3 voice, split by silences into two utterances; that
        // single voice is what calibration takes as the user.
        Meetings.mic(silence(1.5), say("en+m3", "hello, I am testing the microphone today"), silence(0.8),
            say("en+m3", "this is my own voice speaking now"))
        Meetings.start(compose)
        // '我' appears once calibration has picked the user; the waiting hint must then be showing
        // and the calibrate prompt gone.
        compose.await(30) { texts("我").isNotEmpty() }
        assertTrue(texts("等对方说完一句话").isNotEmpty() && texts("先标定说话人").isEmpty())
        // A second voice, f3, plays as the remote side asking a question; the card counts as done
        // once a line carrying '[en] ' shows up.
        Meetings.play(say("en+f3", "what is the price of the new product"))
        compose.await(30) { texts("[en] ", true).isNotEmpty() }
    }

    /** Speaker labels, calibration, a prompt card, badge, divider, tap to assign and clear, recalibrate. */
    @Test
    fun onlineMeeting() {
        calibrateThenCard()
        // Besides the '[en] ' line, a '[zh] interview: ' line and the 说话人 2 label for the asking
        // voice must show, and the next line checks the triggered badge.
        assertTrue(texts("[zh] interview: ", true).isNotEmpty() && texts("说话人 2").isNotEmpty())
        assertTrue(texts("已触发").isNotEmpty())

        // The stored fraction is read before the swipe, so the comparison proves the drag was
        // written to MeetingLayoutStore and not only drawn.
        val fraction = MeetingLayoutStore(app).load().promptFraction
        val divider = compose.onNodeWithTag(SPLIT_DIVIDER_TAG)
        divider.performTouchInput { swipeDown() }
        compose.waitForIdle()
        assertTrue(MeetingLayoutStore(app).load().promptFraction > fraction)
        // A second drag moves the panes while the finger is still down.
        val top = divider.fetchSemanticsNode().boundsInRoot.top
        // Two 100 px moves up with the finger held. Requiring the top to rise by more than 100
        // shows the panes followed past the first move before up() is sent.
        divider.performTouchInput { down(center); moveBy(Offset(0f, -100f)); moveBy(Offset(0f, -100f)) }
        compose.waitForIdle()
        assertTrue(divider.fetchSemanticsNode().boundsInRoot.top < top - 100f)
        divider.performTouchInput { up() }

        // A tap on their line makes that speaker "me"; a tap on a "me" line clears it.
        compose.onNodeWithText("说话人 2", useUnmergedTree = true).performClick()
        compose.onNodeWithText("这是我").performClick()
        // Making speaker 2 the user removes that label, and the previously calibrated voice now
        // shows as 说话人 1.
        compose.await(2) { texts("说话人 2").isEmpty() && texts("说话人 1").isNotEmpty() }
        // Index 0 picks the first '我' line; once it is cleared no one is the user, and the
        // calibrate prompt returns.
        compose.onAllNodesWithText("我", useUnmergedTree = true)[0].performClick()
        compose.onNodeWithText("撤销「我」").performClick()
        compose.await(2) { texts("先标定说话人").isNotEmpty() }

        // Recalibrating forgets what was heard: the next voice alone becomes "me".
        compose.onNodeWithText("重新标定").performClick()
        // Two seconds of silence come before a single new voice, so recalibration has one voice
        // alone to settle on.
        Meetings.play(silence(2.0), say("en+f3", "my name is anna and I live here"))
        compose.await(30) { texts("先标定说话人").isEmpty() }
        assertTrue(texts("说话人 1").isNotEmpty() && texts("说话人 2").isEmpty())
        compose.onNodeWithText("结束").performClick()
    }

    /** With the log on, the record holds the meeting's events and the ended screen says where. */
    @Test
    fun sessionLog() {
        calibrateThenCard()
        compose.onNodeWithText("结束").performClick()
        // single() throws unless files/logs holds exactly one file, the log of this meeting.
        val file = File(app.filesDir, "logs").listFiles()!!.single()
        assertTrue(file.name.matches(Regex("session-.*\\.jsonl")))
        // Each JSONL line is an object whose 'e' member has one key naming the event; only that
        // key is kept, giving a list such as sessionStarted, finalSegment, and so on.
        val events = file.readLines().map { JSONObject(it).getJSONObject("e").keys().next() }
        for (e in listOf("sessionStarted", "finalSegment", "segmentTranslated", "calibration", "card", "sessionEnded")) {
            assertTrue("$e in $events", e in events)
        }
        // The ended screen must state the count of finalSegment lines; with three such events it
        // reads 这一场记下了 3 句。
        compose.onNodeWithText("这一场记下了 ${events.count { it == "finalSegment" }} 句。").assertExists()
        compose.onNodeWithText(file.absolutePath, substring = true).assertExists()
        // Leaving the ended screen leads back to the start screen and its 开始 button.
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("开始").assertExists()
    }

    /** A card that fails shows why: the relay refused it (no chat quota left), or could not be reached (English interface). */
    @Test
    fun cardFailures() {
        Meetings.prepare(AppLanguage.EN, MeetingMode.ONLINE_MEETING, invite = TOKEN)
        // Each pair is a server setup to run before the meeting and the error tag the card must
        // then show. The second setup passes a dead URL and the live relay as extra arguments and
        // expects a connection error on the card.
        for ((servers, shown) in listOf(
            { Meetings.servers(noChatQuota, TOKEN) } to "[http-429/token_quota_exhausted]",
            { Meetings.servers(standIn, TOKEN, Meetings.deadUrl(), standIn.relay) } to "[net-ConnectException]",
        )) {
            servers()
            Meetings.mic(silence(0.5), say("en+m3", "hello, I am testing the microphone today"))
            Meetings.start(compose, "Start")
            compose.await(30) { texts("Speaker 1").isNotEmpty() }
            // The mic voice is marked as the user by tapping its Speaker 1 line, and then the f3
            // voice plays as the other side.
            compose.onNodeWithText("Speaker 1", useUnmergedTree = true).performClick()
            compose.onNodeWithText("这是我").performClick()
            Meetings.play(say("en+f3", "what is the price of the new product"))
            compose.await(30) { texts(shown, true).isNotEmpty() }
            // The failure text and the Triggered badge show together: the card fired and then
            // could not be sent.
            assertTrue(texts("发不出去", true).isNotEmpty() && texts("Triggered").isNotEmpty())
            compose.onNodeWithText("结束").performClick()
            // Closed inside the loop so the second setup gets a new meeting; the @After close runs
            // once more at the end.
            Meetings.close()
        }
    }
}
