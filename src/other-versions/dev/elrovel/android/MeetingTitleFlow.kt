package dev.elrovel.android

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.PromptCardModel
import dev.elrovel.core.RelayClient
import dev.elrovel.core.archive.MeetingArchive
import dev.elrovel.core.archive.MeetingArchiveWriter
import dev.elrovel.core.archive.MeetingTitleGenerator

import java.io.File
import java.util.Collections

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Best-effort title backfill: for a meeting without a title, asks the relay
 * for one from the transcript. One attempt per meeting folder per process;
 * every failure is silent.
 *
 * Consent is read fresh on every call, and again before the title is written.
 */
object MeetingTitleFlow {
    /**
     * Keyed by absolute path and never cleared, so a folder gets at most one attempt per process,
     * even if that attempt is skipped or fails.
     */
    private val attempted = Collections.synchronizedSet(HashSet<String>())
    // Bumped each time a title is actually written, so observers can refresh.
    private val attachedCount = MutableStateFlow(0)
    val attached: StateFlow<Int> = attachedCount

    /**
     * Returns the title that was written, or null when no title was attached.
     * When [archive] is null, the folder's meeting.json is decoded instead.
     */
    fun run(
        consent: ConsentGate, cfg: AppConfig,
        archive: MeetingArchive?, folder: File, uiLanguage: AppLanguage,
        outputLanguage: AppLanguage,
    ): String? {
        // Consent is checked first, so calls made without consent do not use up the folder's
        // attempt.
        if (!consent.isConsentGiven() || !attempted.add(folder.absolutePath)) return null
        // A missing or undecodable meeting.json becomes null and ends the call silently.
        val meeting = archive ?: runCatching {
            MeetingArchive.decode(File(folder, "meeting.json").readText())
        }.getOrNull()
        // An existing title is never overwritten, and a meeting with no lines is skipped.
        if (meeting == null || meeting.title.isNotBlank() || meeting.lines.isEmpty()) return null
        val base = cfg.relayBaseUrl.toHttpUrlOrNull() ?: return null
        return try {
            // No read timeout is passed, so RelayClient's default applies, unlike the 180 s
            // summary call.
            val client = RelayClient(base, cfg.subscriptionToken,
                requestDialect = "android/125")
            // The model comes from the server; a refusal skips the title call.
            val routing = PromptCardModel.resolve(client.entitlement).routing ?: return null
            val title = MeetingTitleGenerator.parse(client.chatCompletions(
                MeetingTitleGenerator.requestBody(meeting, routing.model,
                    uiLanguage.wire, outputLanguage.wire,
                    upstream = routing.upstream, tokenLimitKey = routing.tokenLimitKey)))
            // Second consent check: consent may have been withdrawn while the
            // request was in flight, so nothing is written in that case.
            if (!consent.isConsentGiven()) return null
            // The counter moves only when attachTitle reports a write.
            if (MeetingArchiveWriter(folder.parentFile ?: folder)
                    .attachTitle(folder, title)) {
                attachedCount.update { it + 1 }
                title
            } else {
                null
            }
        } catch (_: Exception) {
            // Only Exception is swallowed; Errors still propagate.
            null
        }
    }
}
