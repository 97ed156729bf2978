/*
 * Builds subtitle lines from a stream of recognition messages. process walks each message's tokens
 * once: translated tokens go to attachTranslation, final tokens collect in committed, and
 * non-final tokens become the message's draft. flush turns the committed tokens and any buffered
 * translation into a finished line through build, which also renders the live draft. State carries
 * over between calls, so messages must be fed in arrival order. Finished lines are only appended,
 * except that late translation text can be added to the last one.
 */
package dev.elrovel.core

/**
 * 将 token 流组装为字幕行的状态机。
 *
 * 遇到标记 token(<end>/<fin>)或说话人切换时定稿当前行；
 * 没有待定原文时到达的译文追加到最后一条已定稿行。
 */
class TranscriptAssembler {
    /**
     * Final tokens of the open line; they are cleared only when a flush actually produces a line.
     */
    private val committed = mutableListOf<SonioxToken>()

    /**
     * Translation text that arrived while a line was open; it is added to that line when it is
     * flushed.
     */
    private val pendingTranslation = StringBuilder()

    private var draftTokens = emptyList<SonioxToken>()
    private var currentSpeaker: String? = null
    var draft: SubtitleLine? = null
        private set

    private val lines = mutableListOf<SubtitleLine>()

    val finalized: List<SubtitleLine> get() = lines

    fun process(message: SonioxMessage) {
        val newDraft = mutableListOf<SonioxToken>()
        var seenEnd = false
        var seenNonMarkerFinal = false

        for (tok in message.tokens) {
            // A marker closes the line even in the middle of a message, and the tokens after it
            // start a new line.
            if (isMarker(tok.text)) {
                flush()
                seenEnd = true
                continue
            }

            val route = routeOf(tok.translationStatus)
            if (route == TranslationRoute.TRANSLATION) {
                attachTranslation(tok)
                continue
            }

            val spk = tok.speaker
            // A speaker change closes the line only when both speakers are known; a token with no
            // speaker never splits a line.
            if (spk != null && currentSpeaker != null && spk != currentSpeaker) {
                flush()
            }
            if (currentSpeaker == null) currentSpeaker = spk

            if (tok.isFinal) {
                committed += tok
                seenNonMarkerFinal = true
            } else {
                newDraft += tok
            }
        }
        // Non-final tokens replace the previous draft rather than adding to it, because each
        // message carries the whole current draft.
        draftTokens = newDraft

        // Without a marker, a message whose tokens are all final (for example three final words
        // and no draft) still closes the line.
        if (!seenEnd && seenNonMarkerFinal && draftTokens.isEmpty()) flush()

        draft = if (draftTokens.isEmpty() && committed.isEmpty()) null
        else build((committed + draftTokens), currentSpeaker, isFinal = false)
    }

    private fun attachTranslation(t: SonioxToken) {
        // draftTokens still holds the previous message's draft here. With no open line, the text
        // joins the last finished line, or is dropped if there is none.
        if (committed.isEmpty() && draftTokens.isEmpty()) {
            if (lines.isEmpty()) return
            val l = lines.last()
            lines[lines.size - 1] = l.copy(translation = (l.translation.orEmpty()) + t.text)
        } else {
            pendingTranslation.append(t.text)
        }
    }

    private fun flush() {
        // With nothing committed no line is made, but the pending translation and the draft are
        // kept.
        if (committed.isEmpty()) {
            currentSpeaker = null
            return
        }
        var line = build(committed, currentSpeaker, isFinal = true)
        if (pendingTranslation.isNotEmpty()) {
            line = line.copy(translation = (line.translation.orEmpty()) + pendingTranslation.toString())
        }
        lines += line
        committed.clear()
        pendingTranslation.clear()
        currentSpeaker = null
        draft = null
    }

    private fun build(tokens: List<SonioxToken>, speaker: String?, isFinal: Boolean): SubtitleLine {
        val original = StringBuilder()
        val ownTranslation = StringBuilder()
        for (tok in tokens) {
            when (routeOf(tok.translationStatus)) {
                TranslationRoute.TRANSLATION -> ownTranslation.append(tok.text)
                else -> original.append(tok.text)
            }
        }
        // The language comes from the first non-translation token that has one, and the start time
        // from the first token that has a time.
        val lang = tokens.firstOrNull { routeOf(it.translationStatus) != TranslationRoute.TRANSLATION && it.language != null }?.language
        val start = tokens.firstOrNull { it.startMs != null }?.startMs
        return SubtitleLine(
            text = original.toString(),
            translation = ownTranslation.toString().ifEmpty { null },
            speaker = speaker,
            isFinal = isFinal,
            sourceLanguage = lang,
            startMs = start,
        )
    }

    companion object {
        private val MARKERS = setOf("<end>", "<fin>")
        /**
         * Whitespace is trimmed, so " <end> " counts as a marker.
         */
        fun isMarker(text: String): Boolean = text.trim() in MARKERS
    }
}
