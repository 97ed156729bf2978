/*
 * Renders the screen shown once a meeting stops: a title, a sentence with the line count, a
 * message saying where the record is, and a Back button. A single Chinese-or-English flag picks
 * every string. The record message depends on three inputs: the local directory, the count of
 * entries that failed to write, and whether logging was switched off. Test tags on the two
 * variable texts let tests find them whatever the language.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.elrovel.core.AppLanguage

/**
 * Session-ended screen, shown after a meeting stops. It says how many lines went by
 * and where the record is, in the user's language — and says so plainly when the
 * phone record is incomplete or was never written.
 */
const val ENDED_SUMMARY_TAG = "moqi.ended.summary"
/**
 * Tags for the summary and location texts, so tests can locate them without matching the
 * translated wording.
 */
const val ENDED_WHERE_TAG = "moqi.ended.where"

@Composable
fun MeetingEndedScreen(
    language: AppLanguage,
    lines: Int,
    localDir: String?,
    loggingDisabled: Boolean,
    localDegraded: Int,
    onViewRecord: () -> Unit,
    onBack: () -> Unit,
) {
    // Only ZH selects Chinese; any other AppLanguage value falls back to the English strings.
    val zh = language == AppLanguage.ZH
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (zh) "会议已结束" else "Meeting ended",
            fontWeight = FontWeight.SemiBold,
            fontSize = 22.sp,
        )
        // A non-null localDir means lines went to a file, so the sentence says they were recorded.
        // Otherwise it only counts captions shown. For example, lines = 12 with no directory gives
        // "12 sentences went past on screen."
        val summary = if (localDir != null) {
            if (zh) "这一场记下了 $lines 句。" else "$lines sentences were recorded."
        } else {
            if (zh) "这一场有 $lines 句字幕。" else "$lines sentences went past on screen."
        }
        Text(summary, Modifier.testTag(ENDED_SUMMARY_TAG), fontSize = 15.sp)

        // Branches are tested in order, so the incomplete case must stay above the plain localDir
        // case. If it did not, a directory with failed writes would be reported as whole.
        val where = when {
            // Phone record exists but some entries could not be written — the phone
            // record is incomplete.
            localDir != null && localDegraded > 0 -> if (zh) {
                "记录写在这台手机上，但有 $localDegraded 条没写进去 —— 这份记录是不完整的。\n$localDir"
            } else {
                "The record is on this phone, but $localDegraded entries could not be written — it is incomplete.\n$localDir"
            }
            localDir != null -> if (zh) {
                "记录写在这台手机上，没有上传：\n$localDir"
            } else {
                "The record is on this phone and was not uploaded:\n$localDir"
            }
            // Reached only when localDir is null. A true flag means the user chose not to log; the
            // else branch covers a wanted log whose file could not be made.
            loggingDisabled -> if (zh) {
                "这一场没有留记录 —— 你在开始前关掉了「把这次会话记到手机上」。"
            } else {
                "No record was kept — you turned off “Keep a record of this session on the phone” before starting."
            }
            else -> if (zh) {
                "想留记录但没写成（这台手机上建不出日志文件）。下一场之前可以重启一次 app。"
            } else {
                "A record was wanted but could not be written (the log file could not be created on this phone). Restarting the app before the next session may help."
            }
        }
        Text(where, Modifier.testTag(ENDED_WHERE_TAG), color = moqiSecondary, fontSize = 13.sp)

        Spacer(Modifier.height(6.dp))
        // Only Back is drawn here; pressing it calls onBack.
        OutlinedButton(onClick = onBack, Modifier.fillMaxWidth()) {
            Text(if (zh) "返回" else "Back", Modifier.padding(vertical = 4.dp))
        }
    }
}
