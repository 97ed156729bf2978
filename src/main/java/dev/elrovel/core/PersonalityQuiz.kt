/*
 * Scores answers to the fixed eight-question checklist and turns them into a recommended style
 * string of one or two kind letters. Each answer is a kind or null; score counts the non-null
 * answers per kind and ranks every declared kind by its count. It returns the leading kind's
 * letter, plus the runner-up's letter when that runner-up passes a size test and a gap test. That
 * string has the same one-or-two-letter form that PersonalityStyle.parse reads.
 */
package dev.elrovel.core

/**
 * A fixed eight-question checklist and the scoring that turns the answers
 * into a recommended DISC selection.
 */
object PersonalityQuiz {
    /** One checklist item: a prompt and four statements (D, I, S, C). */
    data class Block(val prompt: String, val options: List<Option>)

    /**
     * The kind is the only part that scoring reads; the statement is just the text shown for that
     * choice.
     */
    data class Option(val kind: PersonalityStyleKind, val statement: String)

    /**
     * All eight blocks list their options in the same order: dominance, influence, steadiness,
     * conscientiousness. score never reads these blocks, so the position of an answer in the list
     * it is given does not change the result.
     */
    val blocks: List<Block> = listOf(
        Block(
            prompt = "When a meeting needs a decision, I…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Push for the call and move on."),
                Option(PersonalityStyleKind.INFLUENCE, "Get people talking and build some energy."),
                Option(PersonalityStyleKind.STEADINESS, "Make sure everyone has had a chance to weigh in."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Ask what the numbers actually say."),
            ),
        ),
        Block(
            prompt = "Someone sends me a long proposal. I…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Skip to the recommendation."),
                Option(PersonalityStyleKind.INFLUENCE, "Look for the story and who is involved."),
                Option(PersonalityStyleKind.STEADINESS, "Read it through in order."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Check the assumptions and the fine print."),
            ),
        ),
        Block(
            prompt = "My own answers in a discussion tend to be…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Short and to the point."),
                Option(PersonalityStyleKind.INFLUENCE, "Full of examples and analogies."),
                Option(PersonalityStyleKind.STEADINESS, "Measured, with the background filled in."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Precise, with caveats where they matter."),
            ),
        ),
        Block(
            prompt = "What annoys me most in a meeting is…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Circling without deciding anything."),
                Option(PersonalityStyleKind.INFLUENCE, "A dry, impersonal exchange."),
                Option(PersonalityStyleKind.STEADINESS, "Being rushed into a decision."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Vague claims with nothing behind them."),
            ),
        ),
        Block(
            prompt = "When I disagree with someone, I…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Say so directly."),
                Option(PersonalityStyleKind.INFLUENCE, "Keep it light and look for common ground."),
                Option(PersonalityStyleKind.STEADINESS, "Raise it gently, or later in private."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Point at the specific thing that does not add up."),
            ),
        ),
        Block(
            prompt = "Preparing for an important meeting, I focus on…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "The outcome I want to walk away with."),
                Option(PersonalityStyleKind.INFLUENCE, "The people who will be in the room."),
                Option(PersonalityStyleKind.STEADINESS, "A plan I can follow step by step."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Getting my facts and figures exact."),
            ),
        ),
        Block(
            prompt = "Advice is useful to me when it sounds like…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "\"Do this. Here is why, in one line.\""),
                Option(PersonalityStyleKind.INFLUENCE, "\"Here is how it played out for someone else.\""),
                Option(PersonalityStyleKind.STEADINESS, "\"Here is the context, then the steps.\""),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "\"Here is the evidence, and where it breaks down.\""),
            ),
        ),
        Block(
            prompt = "Under time pressure I…",
            options = listOf(
                Option(PersonalityStyleKind.DOMINANCE, "Cut scope and decide."),
                Option(PersonalityStyleKind.INFLUENCE, "Rally people and improvise."),
                Option(PersonalityStyleKind.STEADINESS, "Stick to the process."),
                Option(PersonalityStyleKind.CONSCIENTIOUSNESS, "Double-check before committing."),
            ),
        ),
    )

    /**
     * Scores the checked choices (one kind per answered block, null where a
     * block was skipped) to the recommended DISC selection: the leading kind,
     * plus the runner-up when it is a real second reading (at least a quarter
     * of the answered checks and ahead of the third place). Null when nothing
     * was checked.
     */
    fun score(answers: List<PersonalityStyleKind?>): String? {
        // Kinds that were never chosen get no entry here and are read as 0 when ranking.
        val tally = HashMap<PersonalityStyleKind, Int>()
        // The number of answered blocks, which is the base for the quarter threshold below.
        var checked = 0
        answers.filterNotNull().forEach { kind ->
            tally[kind] = (tally[kind] ?: 0) + 1
            checked += 1
        }
        // An empty list or an all-skipped list yields null rather than a letter picked from
        // all-zero counts.
        if (checked == 0) return null
        // Ties break by the kinds' declaration order.
        val ranked = PersonalityStyleKind.entries
            .mapIndexed { index, kind -> Triple(kind, tally[kind] ?: 0, index) }
            .sortedWith(compareByDescending<Triple<PersonalityStyleKind, Int, Int>> { it.second }.thenBy { it.third })
            .map { it.first to it.second }
        // Zero-count kinds are kept in the ranking, so the list has one entry per declared kind,
        // not just per chosen kind.
        val first = ranked[0]
        val second = ranked[1]
        val third = ranked[2]
        // (checked + 3) / 4 is checked / 4 rounded up. With 8 answers the threshold is 11 / 4 = 2.
        // For D,D,D,D,I,I,S,C the counts are D=4, I=2, S=1, which gives "DI". For D=4, I=2, S=2,
        // the I-versus-S tie makes the gap test fail, which gives "D". The threshold is at least
        // 1, so a second kind with zero count never qualifies.
        val secondIsReal = second.second >= (checked + 3) / 4 && second.second > third.second
        // The ranked entries are distinct kinds, so a two-letter result never repeats a letter. A
        // tie for first place still yields two letters when the other conditions hold; for
        // example, D=4 and I=4 gives "DI".
        return first.first.letter + if (secondIsReal) second.first.letter else ""
    }
}
