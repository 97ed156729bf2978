/*
 * Builds the system prompts for meeting summaries and titles by taking a template from
 * MeetingSummaryPromptCorpus and filling its placeholder slots. The wording of the instructions
 * follows the UI language. The sentence put in the language slot names the output language, so the
 * two can differ. When they differ, an extra sentence tells the model not to follow the language
 * of the instructions.
 */
package dev.elrovel.core.archive

import dev.elrovel.core.SonioxLanguage

/**
 * 「总结语言」设置在 prompt 里变成什么样的一句话:无论 UI 语言怎么选,都要把输出语言钉死。
 */
object MeetingSummaryLanguage {
    /** 篇幅规则的插槽,内容取自 [MeetingSummaryPromptCorpus.formatRule]。 */
    const val FORMAT_PLACEHOLDER = "{{FORMAT_RULE}}"

    /** system prompt 里语言那一段由设置生成——{{LANGUAGE_RULE}} 是它的插槽。 */
    const val RULE_PLACEHOLDER = "{{LANGUAGE_RULE}}"

    /**
     * When SonioxLanguage.named finds the code, the result is that entry's English name followed
     * by the code in backticks; otherwise it is only the backticked code.
     */
    fun languageName(code: String): String =
        SonioxLanguage.named(code)?.let { "${it.englishName} (`$code`)" } ?: "`$code`"

    /** system prompt 里那句"用什么语言写"——给模型看的,UI 语言只决定这句话用中文还是英文写。 */
    fun rule(outputLanguage: String, uiLanguage: String): String {
        val en = MeetingSummaryPromptCorpus.isEn(uiLanguage)
        val name = languageName(outputLanguage)
        val rule = if (en) {
            "**Write the entire summary in $name.** Keep names of people, companies and products, and " +
                "technical terms, exactly as they were said unless a translation is clearly established."
        } else {
            "**整篇总结用 $name 书写**。人名、公司名、产品名和专业术语保持会上说的原样，除非它有通行的译名。"
        }
        // 输出语言和指示本身的语言不同时再补一句,免得模型被指示的语言牵着写。
        if (outputLanguage.equals(if (en) "en" else "zh", ignoreCase = true)) return rule
        // The early return above is an exact case-insensitive match against "en" or "zh". For
        // example, English instructions with output "ja" do not match "en", so this override
        // sentence is appended.
        val override = if (en) {
            " Even though these instructions are in English, do not write the summary in English."
        } else {
            "这段指示是中文，但总结不要用中文。"
        }
        return rule + override
    }

    /** 标题的语言规则,和正文总结分开。 */
    fun titleRule(outputLanguage: String, uiLanguage: String): String {
        val en = MeetingSummaryPromptCorpus.isEn(uiLanguage)
        val name = languageName(outputLanguage)
        val base = if (en) "**Write the title in $name.**" else "**标题用 $name 写。**"
        // Same rule as in rule(): the override is added only when the output code is not exactly
        // the language of the instructions.
        if (outputLanguage.equals(if (en) "en" else "zh", ignoreCase = true)) return base
        return base + if (en) {
            " Even though these instructions are in English, do not write the title in English."
        } else {
            "这段指示是中文，但标题不要用中文。"
        }
    }

    /** 取总结用的 system prompt——[uiLanguage] 决定指示用什么语言写,[outputLanguage] 决定总结用什么语言。 */
    fun systemPrompt(uiLanguage: String, format: SummaryFormat, outputLanguage: String): String {
        // The language rule is substituted before the format rule. replace swaps every occurrence
        // of a placeholder, and a template without a slot passes through unchanged.
        return MeetingSummaryPromptCorpus.systemPromptTemplate(uiLanguage)
            .replace(RULE_PLACEHOLDER, rule(outputLanguage, uiLanguage))
            .replace(FORMAT_PLACEHOLDER, MeetingSummaryPromptCorpus.formatRule(format, uiLanguage))
    }

    /** 标题的 system prompt;输出语言和正文总结分开控制。 */
    fun titleSystemPrompt(uiLanguage: String, outputLanguage: String): String =
        MeetingSummaryPromptCorpus.titleSystemPromptTemplate(uiLanguage)
            .replace(RULE_PLACEHOLDER, titleRule(outputLanguage, uiLanguage))
}
