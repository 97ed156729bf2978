/*
 * Renders the post-meeting summary area inside a column by switching on the summary flow's state:
 * an idle button that starts summarizing, a busy label, a failure message with an optional retry,
 * or the finished result. For a finished summary it builds an archive status line and offers a
 * retry-attach button when attaching failed. It then builds one share text for both the share and
 * copy buttons, and passes the displayed translation text to the renderer. The host supplies the
 * callbacks for summarizing, retrying the attach and, optionally, sharing. The renderer shows
 * MAP-format summaries as an outline and everything else as plain text.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.archive.SummaryCopyText
import dev.elrovel.core.archive.SummaryFormat
import dev.elrovel.core.archive.SummaryTree

/**
 * The ended-meeting summary card: the summarize button, its busy and failed states, and
 * what a finished summary shows (archive status, title, share/copy, translation and text).
 */
@Composable
fun ColumnScope.SummarySection(
    zh: Boolean,
    summaryState: MeetingSummaryFlow.State,
    onSummarize: () -> Unit,
    onRetryAttach: () -> Unit,
    language: AppLanguage = if (zh) AppLanguage.ZH else AppLanguage.EN,
    showFolderPath: Boolean = true,
    onShare: ((String) -> Unit)? = null,
) {
    // Idle and Failed both call onSummarize under the same test tag, so a retry takes the same
    // path as the first attempt.
    when (summaryState) {
        MeetingSummaryFlow.State.Idle -> Button(
            onClick = onSummarize,
            modifier = Modifier.fillMaxWidth().testTag("moqi.ended.summarize"),
        ) {
            Text(if (zh) "生成会后总结" else "Summarize this meeting", modifier = Modifier.padding(vertical = 4.dp))
        }
        MeetingSummaryFlow.State.Summarizing -> Text(
            text = if (zh) "正在总结…" else "Summarizing…",
            modifier = Modifier.testTag("moqi.ended.summary.state"),
            color = moqiSecondary,
            fontSize = 13.sp,
        )
        is MeetingSummaryFlow.State.Failed -> {
            // The failure text is shown exactly as the state carries it, so its language depends
            // on whoever built the state, not on zh.
            Text(
                summaryState.text,
                modifier = Modifier.testTag("moqi.ended.summary.state"),
                color = moqiSecondary,
                fontSize = 13.sp,
            )
            // Only offer a retry when another attempt can succeed.
            if (summaryState.retryable || summaryState.fixable) OutlinedButton(
                onClick = onSummarize,
                modifier = Modifier.fillMaxWidth().testTag("moqi.ended.summarize"),
            ) { Text(
                if (summaryState.retryable) {
                    // When both flags are set, retryable wins, so the "fixed it" label appears
                    // only when fixable is true and retryable is false.
                    if (zh) "再试一次" else "Try again"
                } else {
                    if (zh) "处理好了，再试一次" else "Fixed it — try again"
                },
            ) }
        }
        is MeetingSummaryFlow.State.Done -> {
            // Archive status; a failed attach adds the error in parentheses.
            val status = buildString {
                val folder = summaryState.folder
                // A non-null folder means the attach succeeded; showFolderPath chooses between
                // printing the folder's absolute path and a short confirmation.
                if (folder != null) {
                    if (showFolderPath) {
                        if (zh) append("总结已存到这场会的归档里：\n") else append("Saved into this meeting's archive:\n")
                        append(folder.absolutePath)
                    } else {
                        append(if (zh) "总结已保存。" else "Your summary is saved.")
                    }
                } else {
                    // With no folder, an attach error E is appended as " (E)" in English or inside
                    // full-width brackets in Chinese; with no error, the hint stands alone.
                    append(if (zh) "这份总结还没进归档 —— 可以先拷走" else "Not in the archive yet — copy it if you want to keep it")
                    summaryState.attachError?.let { err -> append(if (zh) "（$err）" else " ($err)") }
                }
            }
            Text(status, modifier = Modifier.testTag("moqi.ended.summary.state"), color = moqiSecondary, fontSize = 13.sp)
            if (summaryState.title.isNotBlank()) Text(summaryState.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // Retry attaching the summary to the meeting's archive.
            if (summaryState.folder == null && summaryState.attachError != null) OutlinedButton(
                onClick = onRetryAttach,
                modifier = Modifier.fillMaxWidth().testTag("moqi.ended.summary.retryattach"),
            ) { Text(if (zh) "再存一次" else "Save again") }
            // A null record passes a null format, and both buttons share this one string, so Share
            // and Copy always hand out the same content.
            val shareText = SummaryCopyText.shareText(summaryState.title, summaryState.markdown, summaryState.record?.format)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ShareSummaryButton(zh, shareText, onShare)
                CopySummaryButton(language, shareText)
            }
            // The translation is keyed on the original markdown, and only its displayed text is
            // rendered; share and copy still use the untranslated shareText.
            val translation = rememberSummaryTranslation(summaryState.markdown)
            SummaryTranslationBlock(translation, language)
            EndedSummaryText(translation.displayed, summaryState.record?.format)
        }
    }
}

/**
 * Shares the summary text through [onShare], or through the system share sheet when none is
 * given; a failed system share shows a dialog.
 */
@Composable
private fun ShareSummaryButton(zh: Boolean, text: String, onShare: ((String) -> Unit)?) {
    val context = LocalContext.current
    // Kept across recompositions by remember; it is set only by the fallback system share when
    // shareMeetingText returns false, and cleared by the dialog's dismiss callback.
    var shareFailed by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = {
            (onShare ?: { t: String ->
                if (!shareMeetingText(context, t)) shareFailed = true
            }).invoke(text)
        },
        modifier = Modifier.heightIn(min = 48.dp).testTag("moqi.ended.summary.share"),
        enabled = text.isNotBlank(),
    ) { Text(if (zh) "分享" else "Share") }
    // A caller-supplied onShare replaces the system share entirely, so its failures never raise
    // this dialog.
    if (shareFailed) ShareFailedDialog(zh, { shareFailed = false })
}

/**
 * A MAP-format summary renders as an outline; anything else renders as plain text.
 */
@Composable
private fun EndedSummaryText(summary: String, format: SummaryFormat?) {
    // Parsing reruns only when the summary or format changes; any format other than MAP, including
    // null, skips parsing and leaves the tree null.
    val tree = remember(summary, format) {
        if (format == SummaryFormat.MAP) SummaryTree.parse(summary) else null
    }
    // A null tree falls back to plain text.
    if (tree != null) {
        // The Box carries the same test tag as the plain-text path, so tests find the summary in
        // either rendering.
        Box(Modifier.testTag("moqi.ended.summary.text")) {
            SummaryOutline(tree, false)
        }
    } else {
        Text(
            text = summary,
            modifier = Modifier.testTag("moqi.ended.summary.text"),
            fontSize = 14.sp,
        )
    }
}
