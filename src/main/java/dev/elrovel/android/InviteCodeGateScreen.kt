/*
 * Shows an invite-code gate: the user types a code, the screen checks its shape locally, then runs
 * the caller's validate off the main thread and calls onAccepted with the normalized code only
 * when the result is Valid. The input text, the checking flag and the error message are Compose
 * state kept inside the composable. While checking is true, the field and the button are disabled,
 * and any edit clears the error. All texts switch between Chinese and English based on language,
 * and a link opens the invite URL in an external activity.
 */
package dev.elrovel.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.InviteCodeOutcome
import dev.elrovel.core.InviteCodeShape
import dev.elrovel.core.MoqiEndpoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Тестовые теги (стабильные идентификаторы; язык-независимы).
const val INVITE_INPUT_TAG = "moqi.invite.input"
const val INVITE_SUBMIT_TAG = "moqi.invite.submit"
/**
 * This tag exists in the UI tree only while an error message is showing.
 */
const val INVITE_ERROR_TAG = "moqi.invite.error"

/**
 * validate may block, because it runs on Dispatchers.IO. onAccepted and the state updates run
 * after withContext returns, back on the scope's own dispatcher.
 */
@Composable
fun InviteCodeGateScreen(
    language: AppLanguage,
    // Не-null → сообщение об ошибке показывается сразу.
    initialError: String? = null,
    // Начальное значение поля ввода.
    initialInput: String? = null,
    validate: (String) -> InviteCodeOutcome,
    onAccepted: (String) -> Unit,
) {
    val zh = language == AppLanguage.ZH
    val context = LocalContext.current
    // This is keyed on initialInput, so a new initialInput from the caller resets the field to it.
    // A null value becomes an empty string.
    var input by remember(initialInput) { mutableStateOf(initialInput.orEmpty()) }
    var checking by remember { mutableStateOf(false) }
    // This is not keyed, so if initialError changes after the first composition, the change is not
    // picked up.
    var error by remember { mutableStateOf(initialError) }
    // The scope is tied to this composition. Leaving the screen cancels a validation that is still
    // pending, so onAccepted is never reached for it.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("MOQI", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Text(
            if (zh) "输入邀请码" else "Enter your invite code",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            if (zh)
                "外测期间每人一枚码，带自己的额度。码在发你下载链接的那封信里。"
            else
                "During the beta each tester gets their own code with its own quota. It came with the download link.",
            color = moqiSecondary,
            fontSize = 13.sp,
        )
        // Clearing the error on each edit keeps an old message from staying next to text it no
        // longer describes.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it; error = null },
            modifier = Modifier.fillMaxWidth().testTag(INVITE_INPUT_TAG),
            placeholder = { Text("reltok_…") },
            singleLine = true,
            enabled = !checking,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.None,
            ),
        )
        error?.let { msg ->
            Text(
                msg,
                color = Color(0xFFD95454),
                fontSize = 13.sp,
                modifier = Modifier.testTag(INVITE_ERROR_TAG),
            )
        }
        // The button needs non-blank input, but text such as "  x" still gets through and can fail
        // normalize here.
        Button(
            onClick = {
                error = null
                val code = InviteCodeShape.normalize(input)
                if (code == null) {
                    // When normalize returns null, the shape was rejected locally, so the server
                    // is never contacted and checking stays false.
                    error = if (zh)
                        "格式不对：码以 reltok_ 开头，且不含空格。"
                    else
                        "Wrong format: a code starts with reltok_ and has no spaces."
                    return@Button
                }
                checking = true
                scope.launch {
                    // Running validate on the IO dispatcher keeps a blocking network check off the
                    // UI thread.
                    val outcome = withContext(Dispatchers.IO) { validate(code) }
                    // Ввод изменился во время проверки → результат устарел.
                    if (InviteCodeShape.normalize(input) != code) return@launch
                    // Valid passes the normalized code, not the raw input. Transient adds
                    // outcome.why in brackets: if why is "timeout", the message ends with "
                    // [timeout]".
                    when (outcome) {
                        is InviteCodeOutcome.Valid -> onAccepted(code)
                        is InviteCodeOutcome.Invalid -> error = if (zh)
                            "这枚码服务端不认。确认没漏字符，或找发你码的人。"
                        else
                            "The server does not recognise this code. Check for missing characters, or ask whoever sent it."
                        is InviteCodeOutcome.Transient -> error =
                            (if (zh)
                                "现在判断不了（网络或服务端）。稍后再试，别换码。"
                            else
                                "Can't tell right now (network or server). Try again later — keep this code.") +
                                " [" + outcome.why + "]"
                    }
                    // This re-enables the field and button after an Invalid or Transient result,
                    // and after Valid once onAccepted has returned.
                    checking = false
                }
            },
            enabled = !checking && input.isNotBlank(),
            modifier = Modifier.fillMaxWidth().testTag(INVITE_SUBMIT_TAG),
        ) {
            // The label follows the checking state, so the button shows progress while validation
            // runs.
            Text(
                if (checking) (if (zh) "正在确认…" else "Checking…") else (if (zh) "确认" else "Confirm"),
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        Text(
            if (zh) "还没有码？" else "No code yet?",
            modifier = Modifier.clickable {
                // Внешняя ссылка → системный браузер (НЕ in-app WebView).
                val intent = android.content.Intent(
                    android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(MoqiEndpoints.inviteUrl),
                )
                // This uses the Context captured from LocalContext during composition. The URL
                // comes from MoqiEndpoints.inviteUrl.
                context.startActivity(intent)
            },
            color = MaterialTheme.colorScheme.primary,
            fontSize = 13.sp,
        )
    }
}
