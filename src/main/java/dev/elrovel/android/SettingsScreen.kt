/*
 * Draws a stateless settings screen in Jetpack Compose. Every value it shows arrives as a
 * parameter, and every change leaves through a callback. The caller owns and stores the invite
 * code, language and font step, and must recompose with new values before a tap becomes visible. A
 * fixed header with a Done button sits above a scrolling column with sections for the invite code,
 * display language, font-size steps and a privacy-policy link. Chinese text is chosen when the
 * language is ZH and English otherwise, and both system back and Done route to onDone.
 */
package dev.elrovel.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.MeetingLayout
import dev.elrovel.core.MoqiEndpoints

/** Test tags for the invite code row. */
const val SETTINGS_INVITE_CLEAR_TAG = "moqi.settings.invite.clear"
/**
 * Set on the status line in both cases, so a test can read either the configured code or the
 * no-code message through this one tag.
 */
const val SETTINGS_INVITE_STATE_TAG = "moqi.settings.invite.state"

/**
 * The callbacks only report a choice, and this function never changes language, fontSize or
 * inviteCode itself. With the default no-op onFontSize or onClearInvite, those controls do nothing
 * visible.
 */
@Composable
fun SettingsScreen(
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
    onDone: () -> Unit,
    /** The shared font-size step; in-meeting pinch changes the same number. */
    fontSize: Int = 0,
    onFontSize: (Int) -> Unit = {},
    /** The stored invite code, when there is one. */
    inviteCode: String? = null,
    /** Clears the stored code. */
    onClearInvite: () -> Unit = {},
) {
    // A single flag picks every user-facing string: any AppLanguage entry other than ZH gets the
    // English text.
    val zh = language == AppLanguage.ZH
    val context = LocalContext.current
    // System back does what Done does.
    BackHandler { onDone() }
    Column(Modifier.fillMaxSize()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                if (zh) "设置" else "Settings",
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes all leftover width, which pushes Done to the right edge of
            // the header.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onDone) { Text(if (zh) "完成" else "Done") }
        }
        HorizontalDivider()
        // weight(1f) gives the body whatever height is left under the header and divider, so the
        // header stays fixed while only this column scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // Your invite code.
            Text(
                if (zh) "邀请码" else "Invite code",
                color = moqiSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // With a code such as ABC the line reads "Configured ABC"; with null the let yields
            // null and the elvis branch shows the no-code message instead.
            val clearState = inviteCode?.let { if (zh) "已配置 $it" else "Configured $it" }
                ?: if (zh) "还没有邀请码" else "No invite code yet"
            Text(
                clearState,
                modifier = Modifier.testTag(SETTINGS_INVITE_STATE_TAG),
                fontSize = 15.sp,
            )
            // The clear action and its note appear only while a code is stored. The tap just calls
            // onClearInvite, and the screen does no navigation of its own. Because clickable comes
            // before padding, the padded area is part of the tap target.
            if (inviteCode != null) {
                // The consequence of clearing is stated right below the action.
                Text(
                    if (zh) "清除并换一枚" else "Clear and use another",
                    modifier = Modifier
                        .clickable { onClearInvite() }
                        .padding(vertical = 10.dp)
                        .testTag(SETTINGS_INVITE_CLEAR_TAG),
                    color = Color(0xFFD95454),
                    fontSize = 14.sp,
                )
                Text(
                    if (zh) "清除之后立刻回到输码页。这一台上的会议记录不受影响。"
                    else "Clearing takes you back to the code screen right away. Meetings already on this device are unaffected.",
                    color = moqiSecondary,
                    fontSize = 12.sp,
                )
            }

            // Each section is separated by the same 28dp gap, divider and 20dp gap; keep these
            // three together when adding or moving a section.
            Spacer(Modifier.height(28.dp))
            HorizontalDivider()
            Spacer(Modifier.height(20.dp))

            // The display language: one row per language.
            Text(
                if (zh) "界面语言" else "Language",
                color = moqiSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Rows follow AppLanguage declaration order, and the whole padded row is the tap
            // target. Tapping the language that is already selected still calls onLanguage.
            AppLanguage.entries.forEach { lang ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onLanguage(lang) }
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The filled mark and primary color go to the entry equal to the current
                    // language, so exactly one row is marked.
                    Text(
                        if (lang == language) "◉" else "○",
                        color = if (lang == language) MaterialTheme.colorScheme.primary else moqiSecondary,
                        fontSize = 17.sp,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Each language names itself.
                    Text(lang.nativeName, fontSize = 16.sp)
                }
            }
            Text(
                if (zh) "它同时决定线上会议把听到的话翻译成哪种语言。"
                else "It also sets the language everything you hear gets translated into during an online meeting.",
                color = moqiSecondary,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(28.dp))
            HorizontalDivider()
            Spacer(Modifier.height(20.dp))

            // Font size steps, -2 through +4.
            Text(
                if (zh) "字号" else "Font size",
                color = moqiSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The range is inclusive at both ends; with bounds of -2 and 4 it draws seven
                // labels: -2, -1, Default, +1, +2, +3, +4.
                for (step in MeetingLayout.MIN_FONT_STEP..MeetingLayout.MAX_FONT_STEP) {
                    // Only the step equal to fontSize is highlighted, so a fontSize outside the
                    // range leaves every label unhighlighted.
                    val here = step == fontSize
                    // Zero shows the word Default, and positive steps get an explicit plus sign.
                    // Negative steps already carry their minus from toString, so 3 becomes +3 and
                    // -1 stays -1.
                    Text(
                        if (step == 0) (if (zh) "默认" else "Default")
                        else if (step > 0) "+$step" else step.toString(),
                        modifier = Modifier
                            .clickable { onFontSize(step) }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        color = if (here) MaterialTheme.colorScheme.primary else moqiSecondary,
                        fontSize = 13.sp,
                        fontWeight = if (here) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
            Text(
                if (zh) "字幕与提示卡的字号。会议中两指捏合也能改，改的是同一个设置。"
                else "Font size for subtitles and prompt cards. A two-finger pinch during a meeting changes the same setting.",
                color = moqiSecondary,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(28.dp))
            HorizontalDivider()
            Spacer(Modifier.height(20.dp))

            // Link-style text on the theme accent.
            Text(
                if (zh) "隐私政策" else "Privacy Policy",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // ACTION_VIEW needs an installed app that handles this URL; without one
                        // the tap does nothing.
                        try {
                            // The intent carries only the policy URL from MoqiEndpoints, so the
                            // system chooses which installed app opens it.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(MoqiEndpoints.privacyPolicyUrl)),
                            )
                        } catch (_: ActivityNotFoundException) {
                        }
                    }
                    .padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
            )
        }
    }
}
