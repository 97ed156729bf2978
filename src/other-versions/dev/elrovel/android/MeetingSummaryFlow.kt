package dev.elrovel.android

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.PromptCardModel
import dev.elrovel.core.RelayClient
import dev.elrovel.core.RelayException
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import dev.elrovel.core.archive.MeetingSummarizer
import dev.elrovel.core.archive.MeetingSummaryTranscript
import dev.elrovel.core.archive.SummaryFormat
import dev.elrovel.core.archive.SummaryRecord

import java.io.File

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The meeting-summary workflow: transcript → one chat completion through the
 * relay → summary attached to the meeting folder.
 * Request construction and parsing live in [MeetingSummarizer]; this object
 * only sequences them and owns the failure text.
 */
object MeetingSummaryFlow {

    /** The states reported to the caller while a summary runs. */
    sealed interface State {
        data object Idle : State
        /** In flight. */
        data object Summarizing : State
        /** Success: the summary, plus the folder it was written to when the write worked. */
        data class Done(
            val title: String,
            val markdown: String,
            val folder: File?,
            val attachError: String?,
            /** The format + output language that produced this summary. */
            val record: SummaryRecord? = null,
        ) : State
        /** Failure: readable text, whether a retry can change the outcome,
         *  and whether the user can fix it (e.g. by updating the app). */
        data class Failed(val text: String, val retryable: Boolean,
                          val fixable: Boolean = false) : State
    }

    /**
     * Returns the readable text paired with the retryable flag. Empty transcript and refusal are
     * final. Truncation and every other kind allow a retry.
     */
    fun failureText(kind: MeetingSummarizer.FailureKind, zh: Boolean): Pair<String, Boolean> =
        when (kind) {
            MeetingSummarizer.FailureKind.EMPTY_TRANSCRIPT ->
                (if (zh) "这一场没有转写，没有可总结的内容"
                else "No transcript in this session — nothing to summarize") to false
            MeetingSummarizer.FailureKind.REFUSED ->
                (if (zh) "模型拒绝了这份内容，换个说法再试没有意义"
                else "The model declined this content — retrying won’t change that") to false
            // Retryable even though the same transcript may be cut off again.
            MeetingSummarizer.FailureKind.TRUNCATED ->
                (if (zh) "这场会太长，纪要被截断了 —— 可以再试一次，但可能还是会截；这一版还没有分段总结"
                else "This session is too long — the minutes got cut off. You can try again, but it may get cut off again; this version can’t split it up yet") to true
            else -> (if (zh) "总结没成功，稍后再试一次"
                     else "Summarizing didn’t go through — try again") to true
        }

    /**
     * Run one summarization: build the chat request from the server's routing,
     * send it, parse the summary and attach it to the meeting folder.
     *
     * Consent is checked before the request is built and again between the
     * round-trip and the write. A null [outputLanguage] resolves to [language];
     * the resolved language is what both the prompt and the summary record carry.
     */
    fun run(
        consent: ConsentGate,
        cfg: AppConfig,
        archive: MeetingArchive,
        folder: File,
        language: AppLanguage,
        format: SummaryFormat = SummaryFormat.DEFAULT,
        outputLanguage: AppLanguage? = null,
        onState: (State) -> Unit,
    ) {
        val zh = language == AppLanguage.ZH
        // The blank-transcript check runs before consent and before Summarizing is reported, so an
        // empty session fails without contacting the relay. It renders with the UI language, not
        // the output language.
        if (MeetingSummaryTranscript.render(archive, language.wire).isBlank()) {
            val (t, r) = failureText(MeetingSummarizer.FailureKind.EMPTY_TRANSCRIPT, zh)
            onState(State.Failed(t, r)); return
        }
        if (!consent.isConsentGiven()) {
            onState(State.Failed(consentWithdrawnText(zh), retryable = false)); return
        }
        // Summarizing is reported only after the local checks pass, so a caller never sees it
        // before an immediate failure.
        onState(State.Summarizing)
        // A malformed relay URL is a configuration problem, so a retry cannot help.
        val base = cfg.relayBaseUrl.toHttpUrlOrNull()
        if (base == null) {
            onState(State.Failed(
                if (zh) "relay 地址不合法" else "Invalid relay address",
                retryable = false)); return
        }
        // 180 s read timeout for the summary call.
        val client = RelayClient(base, cfg.subscriptionToken,
            requestDialect = "android/125", readTimeoutMillis = 180_000L)
        // The try covers the entitlement fetch, the completion call and parsing. Every exit from
        // it either yields a summary or reports Failed and returns.
        val summary = try {
            // The model comes from the server's entitlement, not from the client.
            val resolution = PromptCardModel.resolve(client.entitlement)
            val routing = resolution.routing
            if (routing == null) {
                // Any refusal other than the two named ones, including none at all, gets the
                // provider message.
                val t = when (resolution.refusal) {
                    PromptCardModel.Refusal.UNSUPPORTED_DIALECT ->
                        (if (zh) "服务端换了请求方言，这一版还不会 —— 请更新 Moqi"
                         else "The server switched request dialect " +
                              "and this version can’t speak it — " +
                              "please update Moqi")
                    PromptCardModel.Refusal.MISSING_FIELDS ->
                        (if (zh) "服务端没有说用哪个模型"
                         else "The server did not say which model to use")
                    else ->
                        (if (zh) "服务端换了模型上游，这一版还不认识它 —— 请更新 Moqi"
                         else "The server switched model provider " +
                              "and this version doesn’t know it — " +
                              "please update Moqi")
                }
                // fixable = the user can act (update the app); a retry
                // would hit the same refusal.
                onState(State.Failed(t, retryable = false, fixable = true)); return
            }
            // The output language here must resolve the same way as the SummaryRecord below, so
            // the stored record matches the prompt.
            val body = MeetingSummarizer.requestBody(archive, routing.model, language.wire,
                upstream = routing.upstream, tokenLimitKey = routing.tokenLimitKey,
                format = format, outputLanguageTag = (outputLanguage ?: language).wire)
            MeetingSummarizer.parse(client.chatCompletions(body))
        } catch (e: MeetingSummarizer.SummaryException) {
            val (t, r) = failureText(e.kind, zh)
            // Surface the message detail after its "): " prefix, capped in length.
            val detail = e.message?.substringAfter("): ", "")?.take(160).orEmpty()
            // When the message has no "): ", substringAfter falls back to "" and only the base
            // text is shown. For example, "x (y): z" shows as "base (z)".
            onState(State.Failed(
                if (detail.isBlank()) t else "$t ($detail)", r)); return
        } catch (e: RelayException) {
            // The HTTP status is appended so the failure can be told apart; it is always treated
            // as retryable.
            onState(State.Failed(
                ((if (zh) "连不上 Moqi 服务端，稍后再试" else "Can’t reach Moqi’s server — try again in a moment")
                    + " (http-" + e.statusCode + ")"), retryable = true)); return
        } catch (t: Throwable) {
            // Anything else: report the exception class so the failure is identifiable.
            onState(State.Failed(
                ((if (zh) "总结没成功，稍后再试一次" else "Summarizing didn’t go through — try again")
                    + " (" + t.javaClass.simpleName + ")"), retryable = true)); return
        }
        // Second consent check: consent may have been withdrawn while the
        // request was in flight, so nothing is written in that case.
        if (!consent.isConsentGiven()) {
            // The completed summary is discarded here and never written.
            onState(State.Failed(consentWithdrawnText(zh), retryable = false)); return
        }
        // The record's timestamp is taken at write time, after the round-trip.
        onState(attach(folder, summary,
            SummaryRecord(format, outputLanguage ?: language,
                System.currentTimeMillis())))
    }

    fun consentWithdrawnText(zh: Boolean): String =
        if (zh) "同意已撤回，不能把会议内容发去云端总结。会议记录还在本机，重新同意之后可以再总结。"
        else "Consent has been withdrawn, so the meeting can’t be sent to the " +
            "cloud to be summarized. The meeting record is still on this device " +
            "— summarize it again after you consent."

    /**
     * Writes the summary into the meeting folder. If the write fails the
     * summary is still returned, together with the error text.
     */
    fun attach(folder: File, summary: MeetingSummarizer.Summary,
               record: SummaryRecord? = null): State {
        // The writer is rooted at the meeting folder's parent. A folder without a parent serves as
        // its own root.
        val writer = MeetingArchiveWriter(folder.parentFile ?: folder)
        return try {
            val file = writer.attachSummary(
                folder, summary.markdown, summary.title, record = record)
            State.Done(summary.title, summary.markdown, file, null, record)
        } catch (e: Exception) {
            // A failed write still counts as Done, with a null folder and the error text, so the
            // caller keeps the markdown.
            State.Done(summary.title, summary.markdown, null,
                "${e.javaClass.simpleName}: ${e.message}", record)
        }
    }
}
