/*
 * Drives the gates before mode selection through MainActivity: the language pick, the invite code
 * and consent, ending each path at the mode screen, the declined screen or an error. One StandIn
 * relay, started once for the class, accepts one token and refuses another. Tests point the app at
 * it, or at a dead port, by writing dev.json before launching. Each test sets up its stored state
 * (UI language, saved invite, consent file) first and then launches, so the activity's start-up
 * decides which gate is shown.
 */
package dev.elrovel.android

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MoqiEndpoints
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The gates before mode selection, driven through MainActivity. */
@RunWith(AndroidJUnit4::class)
class GatesTest {
    companion object {
        const val GOOD = "reltok_accepted000000001"
        const val REFUSED = "reltok_refused0000000001"
        const val CONSENT = "开始之前：本应用会处理哪些数据"

        @JvmStatic @get:ClassRule
        val standIn = StandIn("--tokens", GOOD, "--refused-tokens", REFUSED)
    }

    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Setting English skips the language gate. Passing false leaves the language unset, so the
     * picker appears first.
     */
    private fun launch(english: Boolean = true): ActivityScenario<MainActivity> {
        if (english) Prefs(app).uiLanguage = AppLanguage.EN
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits up to 20 s for any node whose text contains [text], because the relay's verdict
     * arrives asynchronously.
     */
    private fun shows(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun submit(code: String) {
        compose.onNodeWithTag(INVITE_INPUT_TAG).performTextReplacement(code)
        compose.onNodeWithTag(INVITE_SUBMIT_TAG).performClick()
    }

    @Test
    fun languagePickMovesOnAndIsKept() {
        launch(english = false).use { scenario ->
            compose.onNodeWithText("English").assertIsDisplayed()
            compose.onNodeWithText("中文").assertIsDisplayed().performClick()
            compose.onNodeWithText("输入邀请码").assertIsDisplayed()
            // After recreating, the invite screen must show again rather than the picker, which
            // shows the Chinese pick was stored.
            scenario.recreate()
            compose.onNodeWithText("输入邀请码").assertIsDisplayed()
        }
    }

    @Test
    fun inviteCodeIsShapeCheckedThenAcceptedByTheRelay() {
        standIn.writeDevJson(app, "relayBaseUrl" to standIn.relay)
        launch().use {
            compose.onNodeWithText("No code yet?").performClick()
            val page = shadowOf(app as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to MoqiEndpoints.inviteUrl, page.action to page.dataString)
            // While the field is still empty, submitting is not allowed.
            compose.onNodeWithTag(INVITE_SUBMIT_TAG).assertIsNotEnabled()
            // This starts with the token prefix but contains spaces, so it fails on its shape.
            submit("reltok_ not a code")
            shows("Wrong format")
            submit(GOOD)
            shows(CONSENT)
            assertEquals(GOOD, InviteCodeStore(app).load())
        }
    }

    @Test
    fun refusedCodeIsInvalidButUnreachableRelayIsTransient() {
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the relay call cannot connect.
        val freePort = ServerSocket(0).use { it.localPort }
        standIn.writeDevJson(app, "relayBaseUrl" to "http://127.0.0.1:$freePort")
        launch().use {
            submit(GOOD)
            // An unreachable relay gives a try-later message instead of calling the code invalid.
            shows("Can't tell right now")
        }
        standIn.writeDevJson(app, "relayBaseUrl" to standIn.relay)
        launch().use {
            submit(REFUSED)
            shows("does not recognise this code")
        }
        // Neither the unreachable attempt nor the refused code leaves a stored invite.
        assertNull(InviteCodeStore(app).load())
    }

    @Test
    fun inviteLinkFillsTheFieldOnStartAndOnNewIntent() {
        Prefs(app).uiLanguage = AppLanguage.EN
        // Builds the invite deep link aimed explicitly at MainActivity, with the code in the
        // query.
        fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("moqi://invite?code=$code"))
            .setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link(GOOD)).use { scenario ->
            compose.onNodeWithTag(INVITE_INPUT_TAG).assertTextEquals(GOOD)
            // Delivers a second link to the running activity, and its code must replace the
            // field's text.
            scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, link(REFUSED)) }
            compose.onNodeWithTag(INVITE_INPUT_TAG).assertTextEquals(REFUSED)
        }
    }

    @Test
    fun agreeingWithBothBoxesIsRecordedAndKept() {
        InviteCodeStore(app).save(GOOD)
        launch().use { scenario ->
            compose.onNodeWithText(CONSENT).assertIsDisplayed()
            compose.onNodeWithText("麦克风音频").assertExists()
            val agree = compose.onNodeWithText("同意并继续 Agree & Continue")
            // With only the first of the two boxes ticked, Agree stays disabled, so both are
            // required.
            compose.onAllNodes(isToggleable())[0].performClick()
            agree.assertIsNotEnabled()
            compose.onAllNodes(isToggleable())[1].performClick()
            agree.assertIsEnabled().performClick()
            compose.onNodeWithText("How are you using it?").assertIsDisplayed()
            // Agreeing writes consent.json. After recreating, the mode screen shows again instead
            // of the consent page.
            assertTrue(File(app.filesDir, "consent.json").exists())
            scenario.recreate()
            compose.onNodeWithText("How are you using it?").assertIsDisplayed()
        }
    }

    @Test
    fun declineShowsTheDeclinedScreenAndLookAgainReturns() {
        InviteCodeStore(app).save(GOOD)
        launch().use {
            compose.onNodeWithText("拒绝 Decline").performClick()
            compose.onNodeWithText("未同意就不会采集任何音频。").assertIsDisplayed()
            compose.onNodeWithText("重新查看").performClick()
            compose.onNodeWithText(CONSENT).assertIsDisplayed()
        }
        // Declining never writes the consent file.
        assertFalse(File(app.filesDir, "consent.json").exists())
    }

    @Test
    fun devJsonTokenSkipsTheInviteGateUnlessMalformed() {
        standIn.writeDevJson(app, "relayBaseUrl" to standIn.relay, "subscriptionToken" to GOOD)
        launch().use { compose.onNodeWithText(CONSENT).assertIsDisplayed() }
        // The raw string ends right after the token key, so dev.json does not parse and no token
        // can skip the invite gate.
        AppConfig.devFile(app).writeText("""{"relayBaseUrl":"${standIn.relay}","subscriptionToken":""")
        launch().use { compose.onNodeWithText("Enter your invite code").assertIsDisplayed() }
    }
}
