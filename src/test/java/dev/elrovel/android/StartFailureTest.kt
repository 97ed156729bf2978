/*
 * Checks what the start screen shows when a meeting cannot start. A refused invite returns the
 * user to the invite gate and drops the stored code, and an exhausted STT quota or an unreachable
 * relay raises a banner. A dead primary relay with a live backup still starts. Each test sets up
 * with Meetings.prepare, mic and servers before Meetings.start, then polls shown() under
 * compose.await.
 */
package dev.elrovel.android

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.elrovel.android.Meetings.app
import dev.elrovel.android.Meetings.await
import dev.elrovel.android.Meetings.say
import dev.elrovel.android.Meetings.silence
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingMode
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** How a meeting start fails, and the failover that saves it. */
@RunWith(AndroidJUnit4::class)
class StartFailureTest {
    companion object {
        const val TOKEN = "reltok_startfailures01"
        const val REFUSED = "reltok_refusedinvite01"
        @ClassRule @JvmField val standIn = StandIn("--tokens", TOKEN, "--refused-tokens", REFUSED)
        /**
         * Zero STT quota, so the start itself is refused with the quota banner.
         */
        @ClassRule @JvmField val noQuota = StandIn("--tokens", TOKEN, "--stt-quota", "0")
    }

    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = Meetings.close()

    /**
     * Matches substrings in the unmerged tree and returns a boolean, so compose.await can poll it.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun refusedInviteReturnsToTheGate() {
        Meetings.prepare(AppLanguage.EN, MeetingMode.FACE_TO_FACE, invite = REFUSED)
        Meetings.mic(silence(1.0))
        // No dev.json token here, so the refused invite is the only one given.
        Meetings.servers(standIn, token = null)
        Meetings.start(compose, "Start")
        compose.await(10) { shown("Enter your invite code") }
        compose.onNodeWithTag(INVITE_ERROR_TAG).assertExists()
        compose.onNodeWithText("This invite code is no longer valid", substring = true).assertExists()
        // The refused code is removed from InviteCodeStore, so the gate asks for a fresh one.
        assertNull(InviteCodeStore(app).load())
    }

    @Test
    fun quotaAndUnreachableBanners() {
        Meetings.prepare(AppLanguage.EN, MeetingMode.FACE_TO_FACE)
        Meetings.mic(silence(1.0))
        Meetings.servers(noQuota, TOKEN)
        Meetings.start(compose, "Start")
        compose.await(10) { shown("This month's transcription quota is used up") }
        // Closed so the second start below is a new meeting against the new servers.
        Meetings.close()

        // Both relay and backup are dead, so the banner must say the backup was tried too.
        Meetings.servers(standIn, TOKEN, relay = Meetings.deadUrl(), backup = Meetings.deadUrl())
        Meetings.start(compose, "Start")
        compose.await(10) { shown("Can't reach the server (the backup was tried too)") }
    }

    @Test
    fun primaryDownStartsOnTheBackup() {
        Meetings.prepare(AppLanguage.EN, MeetingMode.FACE_TO_FACE)
        Meetings.mic(silence(0.5), say("en+m3", "hello, I am testing the microphone today"))
        // Dead primary, live backup: the switch banner shows first, and then speech is transcribed
        // through the backup as Speaker 1.
        Meetings.servers(standIn, TOKEN, relay = Meetings.deadUrl(), backup = standIn.relay)
        Meetings.start(compose, "Start")
        compose.await(10) { shown("Primary server unreachable — switched to the backup") }
        compose.await(30) { shown("Speaker 1") }
        compose.onNodeWithText("End").performClick()
    }
}
