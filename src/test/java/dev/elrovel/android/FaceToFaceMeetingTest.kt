/*
 * Robolectric UI tests of a face-to-face meeting with Chinese as the interface language. A StandIn
 * class rule provides the servers that Meetings.servers points the app at. Meetings feeds scripted
 * microphone audio and starts the meeting screen. The tests wait on on-screen text to check
 * transcripts, translations, layout swaps, font pinch, peer-language switching, shutdown on close,
 * the foreground service and the path with logging off.
 */
package dev.elrovel.android

import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.elrovel.android.Meetings.app
import dev.elrovel.android.Meetings.assertMicStopped
import dev.elrovel.android.Meetings.await
import dev.elrovel.android.Meetings.say
import dev.elrovel.android.Meetings.silence
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingMode
import dev.elrovel.core.RelayClient
import dev.elrovel.core.SttTrack
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class FaceToFaceMeetingTest {
    companion object {
        const val TOKEN = "reltok_facetoface0001"
        /**
         * The class rule starts once for every test in the class, with TOKEN passed after
         * --tokens.
         */
        @ClassRule @JvmField val standIn = StandIn("--tokens", TOKEN)
    }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs after every test; two of the tests also call it partway through.
     */
    @After fun close() = Meetings.close()

    /**
     * useUnmergedTree also finds text nested inside merged semantics nodes. The result is a plain
     * list, so tests can count matches and read their bounds.
     */
    private fun texts(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes()

    /** Start, both halves fill with lines and their translations, swap, pinch, End. */
    @Test
    fun faceToFaceMeeting() {
        // Half a second of silence, an English line, a second of silence, then another English
        // line with a different voice argument, so two speakers are expected.
        Meetings.mic(silence(0.5), say("en+m3", "hello, I am testing the microphone today"), silence(1.0),
            say("en+f3", "what is the price of the new product"))
        launch()
        // The draft shows in both halves before any line is final (final lines carry a speaker label).
        compose.await(20) {
            // Both empty-state prompts, the Chinese and the English one, must be gone while no
            // speaker label exists yet.
            texts("直接开始说话", true).isEmpty() && texts("start talking", true).isEmpty() && texts("Speaker", true).isEmpty()
        }
        compose.await(30) { texts("Speaker 2").isNotEmpty() }
        assertTrue(texts("Speaker 1").isNotEmpty() && texts("说话人 1").isNotEmpty() && texts("说话人 2").isNotEmpty())
        // Text containing "[zh] " counts as a Chinese translation, and the two spoken lines need
        // at least two of them.
        assertTrue("translations in the zh half", texts("[zh] ", true).size >= 2)

        // Their language on the far (rotated) half, the UI language on the near one; swapping trades them.
        assertTrue(texts("Speaker 1")[0].boundsInRoot.top < texts("说话人 1")[0].boundsInRoot.top)
        // After the swap button and an idle wait, the Chinese labels must sit above the English
        // ones.
        compose.onNodeWithText("换边").performClick()
        compose.waitForIdle()
        assertTrue(texts("说话人 1")[0].boundsInRoot.top < texts("Speaker 1")[0].boundsInRoot.top)

        val step = MeetingLayoutStore(app).load().fontStep
        compose.onRoot().performTouchInput {
            // Two fingers start 20 px each side of the centre and spread out to 200 px. This must
            // raise the font step saved in MeetingLayoutStore.
            pinch(center - Offset(20f, 0f), center - Offset(200f, 0f), center + Offset(20f, 0f), center + Offset(200f, 0f))
        }
        compose.waitForIdle()
        assertTrue(MeetingLayoutStore(app).load().fontStep > step)

        compose.onNodeWithText("结束").performClick()
        compose.await(5) { texts("会议已结束").isNotEmpty() }
        compose.assertMicStopped()
    }

    private fun launch(peer: String? = null, log: Boolean = true) {
        // Chinese UI and face-to-face mode. When a peer is given, it is stored before the servers
        // are set and the meeting starts.
        Meetings.prepare(AppLanguage.ZH, MeetingMode.FACE_TO_FACE, log = log)
        if (peer != null) Prefs(app).setPeerLanguage(peer)
        Meetings.servers(standIn, TOKEN)
        Meetings.start(compose)
    }

    /** Peer ja and UI zh; English heard twice switches the route to en-zh, with a banner. */
    @Test
    fun peerLanguageSwitch() {
        // The same voice argument twice gives the two English lines the switch needs.
        Meetings.mic(silence(0.5), say("en+m3", "hello, I am testing the microphone today"), silence(1.0),
            say("en+m3", "this is my own voice speaking now"))
        launch(peer = "ja")
        compose.await(30) { texts("对方换成了English，已切过去").isNotEmpty() }
        // Until the third line is heard, translations go only to Japanese, the earlier peer
        // language.
        assertTrue(texts("[ja] ", true).isNotEmpty() && texts("[zh] ", true).isEmpty())
        Meetings.play(say("en+f3", "what is the price of the new product"))
        compose.await(30) { texts("[zh] ", true).isNotEmpty() }
        // The halves now follow English: the translation shows on the user's (near, lower) half.
        assertTrue(texts("[zh] ", true).single().boundsInRoot.top > compose.onRoot().fetchSemanticsNode().size.height / 2)
        compose.onNodeWithText("结束").performClick()
    }

    /** Closing the app mid-meeting, without End, stops the session with its screen. */
    @Test
    fun closingTheAppMidMeetingStopsTheSession() {
        Meetings.mic(silence(1.0))
        launch()
        // Waits up to 30 for text containing 帧 before closing the app.
        compose.await(30) { texts("帧", true).isNotEmpty() }
        Meetings.close()
        // After 1.5 s to settle, the count of mic reads must not change over a further 0.5 s.
        Thread.sleep(1_500)
        val before = Meetings.reads
        Thread.sleep(500)
        assertEquals("the microphone is still read", before, Meetings.reads)
    }

    /** Closing the app while the meeting still connects: once it connects, the session stops. */
    @Test
    fun closingTheAppWhileConnectingStopsTheSession() {
        // A relay that hands out a real key for the stand-in's STT, a second and a half late.
        val key = RelayClient(standIn.relay.toHttpUrl(), TOKEN).mintSttKey(SttTrack.LOCAL).apiKey
        val slowRelay = MockWebServer()
        slowRelay.enqueue(MockResponse().setBody("""{"api_key":"$key","track":"local"}""").setHeadersDelay(1500, TimeUnit.MILLISECONDS))
        Meetings.mic(silence(1.0))
        Meetings.prepare(AppLanguage.ZH, MeetingMode.FACE_TO_FACE)
        Meetings.servers(standIn, TOKEN, relay = slowRelay.url("/").toString())
        Meetings.start(compose)
        Meetings.close()
        // 3 s covers the relay's 1.5 s delay. Idling the main looper then runs the posted work,
        // and after that the read count must stay still.
        Thread.sleep(3_000)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1_000)
        val before = Meetings.reads
        Thread.sleep(500)
        assertEquals("the microphone is still read", before, Meetings.reads)
        slowRelay.shutdown()
    }

    /** The foreground service runs while the meeting does; its notification opens MainActivity. */
    @Test
    fun foregroundServiceNotification() {
        Meetings.mic(silence(1.0))
        launch()
        // The launch must have started MeetingForegroundService. The test builds the service from
        // that same intent and runs it through create and startCommand.
        val started = shadowOf(app).nextStartedService
        assertEquals(MeetingForegroundService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(MeetingForegroundService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        // The notification the service shows in the foreground must be the only one posted.
        assertEquals(notification, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single())
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // The service lasts as long as the meeting screen, the ended screen included.
        compose.onNodeWithText("结束").performClick()
        compose.onNodeWithText("返回").performClick()
        compose.waitForIdle()
        // The service stops only after Back leaves the ended screen.
        assertEquals(MeetingForegroundService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    /** Log off: the ended screen says no record was kept; Back returns to mode selection. */
    @Test
    fun noRecordWhenTheLogIsOff() {
        Meetings.mic(silence(1.0))
        launch(log = false)
        // Ended at once, likely while still connecting: the session must not start after all.
        compose.onNodeWithText("结束").performClick()
        compose.assertMicStopped()
        compose.onNodeWithText("这一场没有留记录", substring = true).assertExists()
        // list() returns null when the logs folder doesn't exist, so both null and empty mean
        // nothing was written.
        assertTrue(File(app.filesDir, "logs").list().isNullOrEmpty())
        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("开始").assertExists()
    }
}
