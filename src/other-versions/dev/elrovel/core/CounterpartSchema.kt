/*
 * Defines a fixed, versioned schema for a counterpart profile: a header of fields shared by every
 * scenario, plus a list of body sections chosen by PromptScenario. Each entry pairs a key and a
 * content Kind with a bilingual label and a set of size caps. Header fields also record which
 * Writer fills them and whether they are rendered. Caps presets are shared, so all sections of one
 * kind get the same limits.
 */
package dev.elrovel.core

object CounterpartSchema {
    const val VERSION = 1

    /**
     * Each wire string is the camelCase form of the constant, so REQUIREMENT_EVIDENCE becomes
     * "requirementEvidence".
     */
    enum class Kind(val wire: String) {
        TEXT("text"),
        LIST("list"),
        QA("qa"),
        REQUIREMENT_EVIDENCE("requirementEvidence"),
        DATE("date"),
        HUMAN_ONLY("humanOnly")
    }

    /**
     * In the header, name and peerPersonalityType are filled by USER, lastMet by APP, and the
     * other four fields by ANALYSIS.
     */
    enum class Writer(val wire: String) {
        USER("user"),
        ANALYSIS("analysis"),
        APP("app")
    }

    /**
     * Every limit is nullable, and only the limits that suit an entry's Kind are set. LIST uses
     * maxItems and maxItemChars, QA uses question and answer lengths, REQUIREMENT_EVIDENCE uses
     * requirement and evidence lengths, and TEXT uses maxChars.
     */
    data class Caps(
        val maxChars: Int? = null,
        val maxItems: Int? = null,
        val maxItemChars: Int? = null,
        val maxQuestionChars: Int? = null,
        val maxAnswerChars: Int? = null,
        val maxRequirementChars: Int? = null,
        val maxEvidenceChars: Int? = null
    )

    /**
     * Used only for header entries; body sections use Section, which has no writer or rendered
     * flag.
     */
    data class Field(
        val key: String,
        val kind: Kind,
        val label: LocalizedText,
        val caps: Caps,
        val writer: Writer,
        val rendered: Boolean
    )

    data class Section(
        val key: String,
        val kind: Kind,
        val label: LocalizedText,
        val caps: Caps
    )

    /**
     * For example, a LIST section allows at most 6 items of up to 200 characters each.
     */
    private val LIST = Caps(maxItems = 6, maxItemChars = 200)
    private val TEXT = Caps(maxChars = 1_200)
    private val SHORT = Caps(maxChars = 200)
    private val QA = Caps(maxItems = 6, maxQuestionChars = 80, maxAnswerChars = 200)
    private val REQUIREMENT = Caps(
        maxItems = 6,
        maxRequirementChars = 40,
        maxEvidenceChars = 200
    )
    /**
     * Same item count as LIST, but each entry is limited to 40 characters instead of 200.
     */
    private val LANGUAGES = Caps(maxItems = 6, maxItemChars = 40)

    /**
     * lastMet (DATE) and peerPersonalityType (HUMAN_ONLY) get an empty Caps() with no limits.
     * peerPersonalityType is the only field with rendered set to false.
     */
    val header = listOf(
        Field(
            "name",
            Kind.TEXT,
            LocalizedText("名称", "Name"),
            SHORT,
            Writer.USER,
            true
        ),
        Field(
            "orgRole",
            Kind.TEXT,
            LocalizedText("机构 / 角色", "Organisation / role"),
            SHORT,
            Writer.ANALYSIS,
            true
        ),
        Field(
            "relationship",
            Kind.TEXT,
            LocalizedText("关系", "Relationship"),
            SHORT,
            Writer.ANALYSIS,
            true
        ),
        Field(
            "languages",
            Kind.LIST,
            LocalizedText("语言", "Languages"),
            LANGUAGES,
            Writer.ANALYSIS,
            true
        ),
        Field(
            "lastMet",
            Kind.DATE,
            LocalizedText("上次见面", "Last met"),
            Caps(),
            Writer.APP,
            true
        ),
        Field(
            "summary",
            Kind.TEXT,
            LocalizedText("概况", "Summary"),
            TEXT,
            Writer.ANALYSIS,
            true
        ),
        Field(
            "peerPersonalityType",
            Kind.HUMAN_ONLY,
            LocalizedText("沟通类型", "Communication type"),
            Caps(),
            Writer.USER,
            false
        ),
    )

    // LocalizedText takes the Chinese text first, then the English one.
    private fun s(
        key: String,
        kind: Kind,
        en: String,
        zh: String,
        caps: Caps
    ) = Section(key, kind, LocalizedText(zh, en), caps)

    /**
     * Because the when expression has no else branch, it must cover every scenario. Each call
     * builds new Section lists. Keys are unique within one scenario but repeat across scenarios,
     * such as openQuestions and avoid in both SALES and GENERAL.
     */
    fun sections(callType: PromptScenario) = when (callType) {
        PromptScenario.SALES -> listOf(
            s("context", Kind.TEXT, "Context", "背景", TEXT),
            s("needs", Kind.LIST, "Needs", "需求", LIST),
            s("stakeholders", Kind.LIST, "Stakeholders", "相关人", LIST),
            s("objections", Kind.QA, "Objections", "异议", QA),
            s("signals", Kind.LIST, "Signals", "信号", LIST),
            s("agreed", Kind.LIST, "Agreed", "已达成", LIST),
            s("openQuestions", Kind.LIST, "Open questions", "待解问题", LIST),
            s("talkingPoints", Kind.LIST, "Talking points", "要点", LIST),
            s("avoid", Kind.LIST, "Avoid", "避免", LIST),
        )
        // requirements allows up to 6 pairs, each with a requirement of at most 40 characters and
        // evidence of at most 200.
        PromptScenario.INTERVIEW -> listOf(
            s(
                "requirements",
                Kind.REQUIREMENT_EVIDENCE,
                "Requirements",
                "岗位要求",
                REQUIREMENT
            ),
            s("positioning", Kind.TEXT, "Positioning", "定位", TEXT),
            s("gaps", Kind.LIST, "Gaps", "差距", LIST),
            s("likelyQuestions", Kind.QA, "Likely questions", "可能被问", QA),
            s("myQuestions", Kind.LIST, "My questions", "我要问的", LIST),
            s("goals", Kind.LIST, "Goals", "目标", LIST),
        )
        // coverage uses the same Kind and caps as the INTERVIEW requirements section.
        PromptScenario.RECRUITING -> listOf(
            s("candidate", Kind.TEXT, "Candidate", "候选人", TEXT),
            s("coverage", Kind.REQUIREMENT_EVIDENCE, "Coverage", "覆盖", REQUIREMENT),
            s("claimsToVerify", Kind.LIST, "Claims to verify", "待核实的说法", LIST),
            s("questionPlan", Kind.LIST, "Question plan", "提问计划", LIST),
            s("redFlags", Kind.LIST, "Red flags", "危险信号", LIST),
            s("sellingPoints", Kind.LIST, "Selling points", "吸引点", LIST),
        )
        // Four of the six SUPPORT sections are free TEXT limited to 1,200 characters.
        PromptScenario.SUPPORT -> listOf(
            s("environment", Kind.TEXT, "Environment", "环境", TEXT),
            s("history", Kind.LIST, "History", "历史", LIST),
            s("currentIssue", Kind.TEXT, "Current issue", "当前问题", TEXT),
            s("commitments", Kind.LIST, "Commitments", "承诺", LIST),
            s("tone", Kind.TEXT, "Tone", "语气", TEXT),
            s("escalation", Kind.TEXT, "Escalation", "升级", TEXT),
        )
        // GENERAL uses only LIST and TEXT sections, with no QA or requirement pairs.
        PromptScenario.GENERAL -> listOf(
            s("participants", Kind.LIST, "Participants", "参会人", LIST),
            s("theirGoals", Kind.LIST, "Their goals", "对方目标", LIST),
            s("background", Kind.TEXT, "Background", "背景", TEXT),
            s("myPositions", Kind.LIST, "My positions", "我的立场", LIST),
            s("openQuestions", Kind.LIST, "Open questions", "待解问题", LIST),
            s("avoid", Kind.LIST, "Avoid", "避免", LIST),
        )
    }
}
