/*
 * Shows where a meeting summary's language was detected and lets the user translate it, keeping
 * the result on the device. A SummaryTranslationView is remembered for each markdown string and
 * holds the flow state and the show-translation flag. The composable draws one branch for each
 * state: Idle, Translating, Failed or Done. Translate and retry clicks call start, which loads the
 * config, sets Translating and runs SummaryTranslationFlow on a background thread. Each state the
 * flow reports is posted back through a main-looper Handler before it is written to the view.
 */
package dev.elrovel.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.archive.MeetingSummaryTextLanguage
import kotlin.concurrent.thread

/**
 * These tags are attached with testTag so the nodes can be found. The first Translate button and
 * the retry button share SUMMARY_TRANSLATE_TAG.
 */
const val SUMMARY_TRANSLATE_TAG = "summary-translate"
const val SUMMARY_TRANSLATION_STATE_TAG = "summary-translation-state"
const val SUMMARY_TRANSLATION_TOGGLE_TAG = "summary-translation-toggle"
const val SUMMARY_TRANSLATION_COPY_TAG = "summary-translation-copy"

/** Keyed by the summary markdown so switching summaries resets the translation view. */
@Composable
fun rememberSummaryTranslation(markdown: String): SummaryTranslationView =
    remember(markdown) { SummaryTranslationView(markdown) }

/**
 * "This summary is in X" + a Translate button when the summary has a translation target for the
 * app language. Hidden entirely otherwise. Show-only, device-local.
 */
@Composable
fun SummaryTranslationBlock(view: SummaryTranslationView, language: AppLanguage) {
    val zh = language == AppLanguage.ZH
    // If there is no translation target for the app language, or the summary's language can't be
    // detected, the function returns before emitting anything, so the whole block is hidden.
    val target = MeetingSummaryTextLanguage.translationTarget(view.markdown, language.wire) ?: return
    val detected = MeetingSummaryTextLanguage.detect(view.markdown) ?: return
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The Handler is remembered, so every recomposition and every click reuses the same
    // main-looper instance.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val state = view.state

    // Label reflects the summary's detected language, not the app locale. Localized around it.
    val origLabel = if (detected == "zh") "中文" else "English"
    Text(
        text = if (zh) "这份总结是$origLabel" else "This summary is in $origLabel",
        color = moqiSecondary, fontSize = 13.sp,
        modifier = Modifier
            .padding(top = 6.dp)
            .testTag(SUMMARY_TRANSLATION_STATE_TAG),
    )
    when (state) {
        SummaryTranslationFlow.State.Idle -> {
            // The label's direction comes from the zh flag, not from target. A ZH app always reads
            // "translate to Chinese".
            val tr = if (zh) "翻译成中文（经 Moqi 服务器）" else "Translate to English (via Moqi server)"
            OutlinedButton(
                onClick = { start(view, context, zh, target, language, mainHandler) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(SUMMARY_TRANSLATE_TAG),
            ) { Text(tr) }
        }
        SummaryTranslationFlow.State.Translating -> {
            Text(
                text = if (zh) "翻译中…" else "Translating…",
                color = moqiSecondary, fontSize = 13.sp,
            )
        }
        is SummaryTranslationFlow.State.Failed -> {
            Text(text = state.text, color = moqiSecondary, fontSize = 13.sp)
            // The retry button appears only when the failure is retryable or fixable. If both are
            // true, the retryable wording wins. If neither is true, only the message is shown.
            if (state.retryable || state.fixable) {
                val retry = if (state.retryable) {
                    if (zh) "再试一次" else "Try again"
                } else {
                    if (zh) "处理好了，再试一次" else "Fixed it — try again"
                }
                OutlinedButton(
                    onClick = { start(view, context, zh, target, language, mainHandler) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag(SUMMARY_TRANSLATE_TAG),
                ) { Text(retry) }
            }
        }
        is SummaryTranslationFlow.State.Done -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The flag lives on the view, so the choice is kept across recompositions until
                // the markdown key changes.
                OutlinedButton(
                    onClick = { view.showingTranslation = !view.showingTranslation },
                    modifier = Modifier
                        .weight(1f)
                        .testTag(SUMMARY_TRANSLATION_TOGGLE_TAG),
                ) { Text(if (view.showingTranslation) {
                    if (zh) "显示原文" else "Show original"
                } else {
                    if (zh) "显示译文" else "Show translation"
                }) }
                OutlinedButton(
                    onClick = { clipboard.setText(AnnotatedString(state.translation)) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag(SUMMARY_TRANSLATION_COPY_TAG),
                ) { Text(if (zh) "拷贝译文" else "Copy translation") }
            }
            // The device-only notice appears only while the translation is the version on screen.
            if (view.showingTranslation) {
                Text(
                    text = if (zh)
                        "译文只显示在这台设备上，不会写进归档；归档里的原文不变。"
                    else
                        "The translation is shown on this device only and is not written into the archive; the original stays as it is.",
                    color = moqiSecondary, fontSize = 12.sp,
                )
            }
        }
    }
}

/** Kicks off a translation. Guards against double-runs via [State.Translating]. No transcript
 *  is sent — only the summary markdown. */
private fun start(
    view: SummaryTranslationView,
    context: android.content.Context,
    zh: Boolean,
    target: String,
    language: AppLanguage,
    mainHandler: Handler,
) {
    // A click during a running translation is ignored. This check and the Translating assignment
    // below both run on the main thread in the click handler.
    if (view.state is SummaryTranslationFlow.State.Translating) return
    // A null config fails with fixable = true and retryable = false, so the block offers "Fixed it
    // — try again" once the user has added an invite code.
    val config = AppConfig.load(context)
    if (config == null) {
        view.state = SummaryTranslationFlow.State.Failed(
            if (zh) "没有邀请码，无法翻译（设置里可以填）" else "No invite code — add one in Settings to translate",
            retryable = false,
            fixable = true,
        )
        return
    }
    view.state = SummaryTranslationFlow.State.Translating
    // The markdown is captured before the thread starts, so the request uses the summary as it was
    // at click time.
    val markdown = view.markdown
    // Because the thread is a daemon, it does not keep the process alive.
    thread(isDaemon = true) {
        SummaryTranslationFlow.run(consentGate(context), config, markdown, target, language) { s ->
            mainHandler.post {
                view.state = s
                // On Done the view switches to the translation at once. The user can go back to
                // the original with the toggle.
                if (s is SummaryTranslationFlow.State.Done) view.showingTranslation = true
            }
        }
    }
}
