/*
 * Runs a short quiz inside an AlertDialog that shows one question per screen and then a result
 * screen. The dialog owns two pieces of state: a list with one nullable answer kind per block, and
 * the current index. QuizQuestion writes the picked kind into that list and advances the index,
 * and QuizResult reads the list to score it and explain the outcome. On confirm,
 * PersonalityQuiz.score is called again rather than reusing the string that QuizResult displayed.
 */
package dev.elrovel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.PersonalityQuiz
import dev.elrovel.core.PersonalityStyle
import dev.elrovel.core.PersonalityStyleKind

/**
 * A very short self-reported style check. The user answers the questions of [PersonalityQuiz] one
 * by one, and the dialog hands the scored record string to [onFinish], which the caller can feed
 * into [PersonalityStyle.parse] and apply to the pickers.
 */
@Composable
fun PersonalityQuizDialog(zh: Boolean, onDismiss: () -> Unit, onFinish: (String) -> Unit) {
    // The list is prefilled with one null per block so that answers[index] is valid for every
    // question index. Because it is remembered, going Back shows the earlier pick.
    val answers = remember { mutableStateListOf<PersonalityStyleKind?>().also { list -> repeat(PersonalityQuiz.blocks.size) { list.add(null) } } }
    var index by remember { mutableStateOf(0) } // 0-based: index >= blocks.size ⇒ result screen
    // With three blocks, index 3 selects the result screen. The index never goes past blocks.size,
    // because only question screens advance it and the result screen's confirm calls onFinish
    // instead.
    val atEnd = index >= PersonalityQuiz.blocks.size
    // Counts the non-null answers. This gates "Use this", so a quiz where every question was
    // skipped cannot hand over a result.
    val answered = answers.count { it != null }
    // The confirm button moves on ("Skip" / "Keep and continue"), or on the result screen hands the
    // score over. The dismiss row holds "Back", "Clear" and "Cancel". A skipped question leaves its
    // kind null, so nothing is counted for it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(if (zh) "快速风格自测" else "Quick style check", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    if (zh)
                        "不是专业测评，只是几道题帮你挑一个偏好。结果会填进上面的选择器，你随时可以改。"
                    else
                        "Not a professional assessment — just a few questions to pick a preference. The result fills in the pickers above, and you can change it any time.",
                    color = moqiSecondary, fontSize = 11.sp,
                )
                // This note is shown only in the zh case because block prompts and statements are
                // displayed exactly as PersonalityQuiz supplies them, with no zh switch.
                if (zh) Text("题目暂时只有英文。", color = moqiSecondary, fontSize = 11.sp)
            }
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (atEnd) {
                    QuizResult(answers, zh)
                } else {
                    QuizQuestion(answers, index, zh) { index += 1 }
                }
            }
        },
        confirmButton = {
            if (atEnd) {
                // score returns a nullable value, and orEmpty turns "no result" into an empty
                // string. The enabled check already requires at least one answer.
                TextButton(onClick = { onFinish(PersonalityQuiz.score(answers).orEmpty()) }, enabled = answered > 0) {
                    Text(if (zh) "填进档案" else "Use this")
                }
            } else {
                // This branch runs only on question screens, where index is below blocks.size, so
                // the lookup is in range.
                val already = answers[index] != null
                TextButton(onClick = { index += 1 }) {
                    Text(if (already) (if (zh) "保持原答，继续" else "Keep and continue") else (if (zh) "跳过这题" else "Skip"))
                }
            }
        },
        dismissButton = {
            Row {
                // On the result screen, index equals blocks.size, so Back returns to the last
                // question.
                if (index > 0) TextButton(onClick = { index -= 1 }) { Text(if (zh) "上一题" else "Back") }
                // The !atEnd test comes first so that answers[index] is never read at blocks.size,
                // which is past the end of the list. Clearing keeps the user on the same question.
                if (!atEnd && answers[index] != null) TextButton(onClick = { answers[index] = null }) { Text(if (zh) "清掉这题" else "Clear") }
                TextButton(onClick = onDismiss) { Text(if (zh) "取消" else "Cancel") }
            }
        },
    )
}

@Composable
private fun QuizQuestion(answers: MutableList<PersonalityStyleKind?>, index: Int, zh: Boolean, onPick: () -> Unit) {
    // The caller only composes this while index is below blocks.size.
    val block = PersonalityQuiz.blocks[index]
    Text("${index + 1} / ${PersonalityQuiz.blocks.size}", color = moqiSecondary, fontSize = 11.sp)
    Spacer(Modifier.height(6.dp))
    Text(block.prompt, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(10.dp))
    block.options.forEach { option ->
        val picked = answers[index] == option.kind
        val line = (if (picked) "● " else "○ ") + option.statement
        Text(
            line,
            modifier = Modifier.fillMaxWidth()
                .clickable { answers[index] = option.kind; onPick() } // choosing one answer moves straight on
                .padding(vertical = 8.dp),
            color = if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp,
            fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
private fun QuizResult(answers: List<PersonalityStyleKind?>, zh: Boolean) {
    // A result needs at least one answered question; otherwise there's nothing to score.
    val recordString = PersonalityQuiz.score(answers).orEmpty()
    // The return ends this composable early, so no parse or explanation follows an empty score.
    if (recordString.isEmpty()) { Text(if (zh) "一题都没答，没有结果。" else "No questions answered — no result.", fontSize = 14.sp); return }
    Text((if (zh) "你的结果：" else "Your result: ") + recordString, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    // If parsing fails, only the raw record line above stays visible, with no title or
    // explanation.
    val selection = PersonalityStyle.parse(recordString) ?: return
    Text(selection.primary.title(zh), fontSize = 14.sp)
    Text(selection.primary.explanation(zh), color = moqiSecondary, fontSize = 12.sp)
    // The value is copied into a local so that the null check below smart-casts it for the title
    // and explanation calls.
    val second = selection.secondary
    if (second != null) {
        Text((if (zh) "再加上：" else "Plus: ") + second.title(zh), fontSize = 14.sp)
        Text(second.explanation(zh), color = moqiSecondary, fontSize = 12.sp)
    } else {
        // Only the primary came out; the second preference is left for the user to pick.
        Text(
            if (zh) "只给出一个字母：你的第二偏好不够明确，与其猜一个，不如留给你自己在上面挑。"
            else "Only one letter: your second preference wasn't clear enough. Rather than guess, we left it for you to pick above.",
            color = moqiSecondary, fontSize = 12.sp,
        )
    }
}
