package dev.elrovel.core

/**
 * The four DISC styles, each with a (title, one-line explanation) pair for the user.
 *
 * [directive] is the style instruction given to the model, [secondaryClause] is the extra clause
 * added when this style is the secondary one, and [peerDirective] tells how to address someone
 * of this style.
 */
enum class PersonalityStyleKind(val letter: String) {
    /**
     * Each `when` below covers all four constants with no else branch, so a new constant won't
     * compile until every text is supplied.
     */
    DOMINANCE("D"),
    INFLUENCE("I"),
    STEADINESS("S"),
    CONSCIENTIOUSNESS("C");

    fun title(zh: Boolean): String = when (this) {
        DOMINANCE -> if (zh) "D · 直接果断" else "D · Direct"
        INFLUENCE -> if (zh) "I · 热情外向" else "I · Outgoing"
        STEADINESS -> if (zh) "S · 平稳耐心" else "S · Steady"
        CONSCIENTIOUSNESS -> if (zh) "C · 严谨细致" else "C · Precise"
    }

    fun explanation(zh: Boolean): String = when (this) {
        DOMINANCE ->
            if (zh) "提示卡会先给结论和数字，句子更短，少铺垫。"
            else "Cards lead with the conclusion and numbers; shorter sentences, less preamble."
        INFLUENCE ->
            if (zh) "提示卡会多给例子和故事线，语气更口语。"
            else "Cards offer more examples and story hooks, in a more conversational tone."
        STEADINESS ->
            if (zh) "提示卡会把步骤和背景说全，不催你下结论。"
            else "Cards spell out context and steps, without pushing you to conclude."
        CONSCIENTIOUSNESS ->
            if (zh) "提示卡会给依据、口径和边界条件，少用笼统说法。"
            else "Cards give evidence, exact wording and caveats; fewer sweeping claims."
    }

    /**
     * Unlike title and explanation, the model-facing texts take no zh flag and are always Chinese.
     */
    val directive: String
        get() = when (this) {
            DOMINANCE -> "回答风格：先给结论和关键数字，再给理由；每条建议压到一句话，去掉铺垫和寒暄。"
            INFLUENCE -> "回答风格：多用具体例子和场景开头，语气口语化、有温度；避免罗列式的干条目。"
            STEADINESS -> "回答风格：把背景和步骤交代清楚，按顺序展开；不要催促下结论，也不要用强推销的措辞。"
            CONSCIENTIOUSNESS -> "回答风格：给出依据、口径与边界条件，数字要标明来源或范围；避免「大概」「差不多」这类笼统说法。"
        }

    /**
     * Each clause opens with "on top of this", so it only reads correctly after a primary
     * directive.
     */
    val secondaryClause: String
        get() = when (this) {
            DOMINANCE -> "在此基础上，把最重要的那句放到最前面。"
            INFLUENCE -> "在此基础上，语气再放松一点，例子要具体。"
            STEADINESS -> "在此基础上，语气放平，不要催对方做决定。"
            CONSCIENTIOUSNESS -> "在此基础上，关键数字和口径要给准，别用笼统说法。"
        }

    /**
     * This describes the other person, not the tone of the user's own replies.
     */
    val peerDirective: String
        get() = when (this) {
            DOMINANCE -> "对方偏直接果断：先给结论与代价/收益，别铺垫；他要的是能立刻决定的信息。"
            INFLUENCE -> "对方偏热情外向：先建立共鸣、给一个具体场景，再谈细节；别一上来就罗列条款。"
            STEADINESS -> "对方偏平稳耐心：先说清背景与风险，给他时间；避免催促和二选一式的逼单。"
            CONSCIENTIOUSNESS -> "对方偏严谨细致：准备好数据、口径与出处，主动说边界条件；别用「大概」这类含糊说法。"
        }
}
