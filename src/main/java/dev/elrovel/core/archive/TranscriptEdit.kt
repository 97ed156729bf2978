package dev.elrovel.core.archive

import dev.elrovel.core.ProfileText
import kotlin.math.max

/**
 * Applies user edits to the archived transcript lines.
 */
object TranscriptEdit {
	/**
	 * File name of the unedited copy of the meeting transcript.
	 */
	const val ORIGINAL_FILE_NAME = "meeting.original.json"

	/**
	 * One edit to the line at [index].
	 */
	sealed interface Op {
		val index: Int

				/** Replaces the line's text; a text that is empty after normalisation removes the line. */
		data class Replace(override val index: Int, val text: String) : Op

				/** Removes the line. */
		data class Delete(override val index: Int) : Op
	}

	enum class InvalidReason(val wire: String) {
		INDEX_OUT_OF_RANGE("indexOutOfRange"), DUPLICATE_INDEX("duplicateIndex")
	}

	sealed interface Outcome {
		/**
		 * The remaining lines in their original order, and the cards after clearing
		 * questions that lost their lines.
		 */
		data class Edited(val lines: List<MeetingArchive.Line>, val cards: List<MeetingArchive.Card>) : Outcome

				/**
				 * No op changed any line.
				 */
		data object Unchanged : Outcome

				/**
				 * The ops could not be applied.
				 */
		data class Invalid(val reason: InvalidReason) : Outcome
	}

	/**
	 * Applies [ops] to [lines], and clears the question of each of [cards] that
	 * depends on a removed line.
	 */
	fun apply(
		ops: List<Op>,
		lines: List<MeetingArchive.Line>,
		cards: List<MeetingArchive.Card>,
	): Outcome {
		val byIndex = HashMap<Int, Op>()
		for (op in ops) {
			// All ops are checked before any is applied, so an invalid list leaves nothing
			// half-edited. An index may appear only once, even when both ops are the same.
			if (op.index !in lines.indices) return Outcome.Invalid(InvalidReason.INDEX_OUT_OF_RANGE)
			if (byIndex.containsKey(op.index)) return Outcome.Invalid(InvalidReason.DUPLICATE_INDEX)
			byIndex[op.index] = op
		}

		val edited = ArrayList<MeetingArchive.Line>(lines.size)
		val removed = ArrayList<MeetingArchive.Line>()
		var changed = false
		for ((i, line) in lines.withIndex()) {
			when (val op = byIndex[i]) {
				null -> edited.add(line)
				is Op.Delete -> {
					removed.add(line)
					changed = true
				}
				is Op.Replace -> {
					val text = normalizedText(op.text)
					when {
						text.isEmpty() -> {
							removed.add(line)
							changed = true
						}
						// A replacement whose normalised text equals the current text keeps the
						// line and does not count as a change.
						text == line.text -> edited.add(line)
						else -> {
							edited.add(line.copy(text = text))
							changed = true
						}
					}
				}
			}
		}
		if (!changed) return Outcome.Unchanged
		return Outcome.Edited(edited, cards.map { clearingQuestion(it, removed) })
	}

	/**
	 * Drops the card's question if a removed line started at the question's start,
	 * started within the question window, or is quoted by the question.
	 */
	internal fun clearingQuestion(
		card: MeetingArchive.Card,
		deleted: List<MeetingArchive.Line>,
	): MeetingArchive.Card {
		val question = card.question ?: return card
		val questionStart = card.questionStartEpochMs
		if (deleted.isEmpty()) return card
		val lost = deleted.any { line ->
			if (questionStart != null) {
				if (line.startEpochMs == questionStart) return@any true
				// The window end is never before its start. With question start 1000 and card time
				// 400, the window is 1000..1000.
				val windowEnd = max(questionStart, card.atEpochMs)
				if (line.startEpochMs in questionStart..windowEnd) return@any true
			}
			quotesSegment(question, line.text)
		}
		return if (lost) card.copy(question = null) else card
	}

	/**
	 * Whether [question] contains the trimmed [text] as a whole segment: equal to it,
	 * leading, trailing, or surrounded by spaces.
	 */
	internal fun quotesSegment(question: String, text: String): Boolean {
		val segment = trimmedWhiteSpace(text)
		// A blank segment never counts as quoted.
		if (segment.isEmpty()) return false
		return question == segment ||
			question.startsWith("$segment ") ||
			question.endsWith(" $segment") ||
			question.contains(" $segment ")
	}

	/** Strips leading and trailing white space code points. */
	internal fun trimmedWhiteSpace(value: String): String {
		var start = 0
		var end = value.length
		// Steps by whole code points so surrogate pairs are never split.
		while (start < end && value.codePointAt(start).isWhiteSpace()) start += Character.charCount(value.codePointAt(start))
		while (end > start && value.codePointBefore(end).isWhiteSpace()) end -= Character.charCount(value.codePointBefore(end))
		return value.substring(start, end)
	}

	/**
	 * Replaces lone surrogates with U+FFFD, collapses each run of line breaks into one
	 * space and trims white space.
	 */
	internal fun normalizedText(raw: String): String {
		val out = ArrayList<Int>(raw.length)
		var lastWasSeparator = false
		var offset = 0
		while (offset < raw.length) {
			var cp = raw.codePointAt(offset)
			offset += Character.charCount(cp)
			// codePointAt yields a lone surrogate as its own unit; a valid pair gives a code point
			// above 0xFFFF and passes through.
			if (cp in 0xD800..0xDFFF) cp = 0xFFFD
			var isBreak = false
			for (range in LINE_BREAKS) if (cp in range) { isBreak = true; break }
			if (isBreak) {
				// A run of breaks such as CR LF becomes a single space; a break after other text
				// starts a new run.
				if (!lastWasSeparator) out.add(0x20)
				lastWasSeparator = true
			} else {
				out.add(cp)
				lastWasSeparator = false
			}
		}
		// Trimming happens after collapsing, so breaks at either end are removed whenever
		// ProfileText.WHITE_SPACE covers the space.
		val from = out.indexOfFirst { !it.isWhiteSpace() }
		if (from == -1) return ""
		val to = out.indexOfLast { !it.isWhiteSpace() }
		val builder = StringBuilder(raw.length)
		for (i in from..to) builder.appendCodePoint(out[i])
		return builder.toString()
	}

	private fun Int.isWhiteSpace() = ProfileText.WHITE_SPACE.any { this in it }

	internal val LINE_BREAKS = listOf(
		0x0A..0x0D,      // LF, VT, FF, CR
		0x85..0x85,      // NEL
		0x2028..0x2029,  // LS, PS
	)
}
