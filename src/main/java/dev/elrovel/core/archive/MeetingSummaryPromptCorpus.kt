/*
 * Loads the bundled JSON resource once and hands out its pieces for the summary and title
 * requests: templates and format rules picked by a zh/en key, schemas as JSON text, and integer
 * limits. The parsed tree is cached, but every getter walks it again on each access. A missing key
 * or a wrong type therefore surfaces as an exception at that call, not at load time. Any language
 * not starting with "en" selects the "zh" entry.
 */
package dev.elrovel.core.archive

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 总结 prompt 的唯一来源——`meeting-summary-prompt.json`。
 */
object MeetingSummaryPromptCorpus {
    /**
     * Parsed on first access. If the resource is absent, error() throws IllegalStateException, and
     * lazy runs the initializer again on the next access.
     */
    private val root: JsonObject by lazy {
        val bytes = MeetingSummaryPromptCorpus::class.java
            .getResourceAsStream("/meeting-summary-prompt.json")
            ?.readBytes()
            ?: error("meeting-summary-prompt.json 不在 resources 里 —— 打包配置坏了")
        Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    }

    /** 资源文件的原始字节,每次重新读取。 */
    fun rawBytes(): ByteArray =
        MeetingSummaryPromptCorpus::class.java.getResourceAsStream("/meeting-summary-prompt.json")!!.use { it.readBytes() }

    /**
     * This is a prefix test, so "en", "en-US" and "EN" all count as English, and every other code
     * falls back to the Chinese entries.
     */
    internal fun isEn(language: String): Boolean = language.startsWith("en", ignoreCase = true)

    /** 行为护栏 system prompt 模板——里头有 [MeetingSummaryLanguage.RULE_PLACEHOLDER] 和 [MeetingSummaryLanguage.FORMAT_PLACEHOLDER] 两个插槽。 */
    fun systemPromptTemplate(uiLanguage: String): String =
        root.getValue("systemPrompt").jsonObject.getValue(if (isEn(uiLanguage)) "en" else "zh")
            .jsonPrimitive.content

    /** 某档篇幅的插槽内容——注意它按 **UI 语言**选,不是按输出语言选:它是写给模型看的指示。 */
    fun formatRule(format: SummaryFormat, uiLanguage: String): String =
        root.getValue("formatRules").jsonObject.getValue(format.wire).jsonObject
            .getValue(if (isEn(uiLanguage)) "en" else "zh").jsonPrimitive.content

    /** 输出 schema 的 JSON 文本,和 UI 语言无关。 */
    val outputSchemaJson: String
        get() = root.getValue("outputSchema").toString()

    /**
     * jsonPrimitive.int throws when the stored value is not an integer. The other Int getters here
     * behave the same way.
     */
    val maxTokens: Int
        get() = root.getValue("maxTokens").jsonPrimitive.int

    val minOutputTokensPerSecond: Int
        get() = root.getValue("minOutputTokensPerSecond").jsonPrimitive.int

    /** 提醒模型输出语言的那句,按 [outputLanguage] 选中英文版本。 */
    fun outputLanguageReminder(outputLanguage: String): String =
        root.getValue("outputLanguageReminder").jsonObject.getValue(if (isEn(outputLanguage)) "en" else "zh")
            .jsonPrimitive.content

    // ── 会话标题 ──

    private val title: JsonObject
        get() = root.getValue("title").jsonObject

    /** 标题 system prompt 模板,和总结的模板分开。 */
    fun titleSystemPromptTemplate(uiLanguage: String): String =
        title.getValue("systemPrompt").jsonObject.getValue(if (isEn(uiLanguage)) "en" else "zh").jsonPrimitive.content

    /** 标题的结构化输出 schema。 */
    val titleOutputSchemaJson: String
        get() = title.getValue("outputSchema").toString()

    /**
     * Read from the nested title object, not from the top-level maxTokens used for summaries.
     */
    val titleMaxTokens: Int
        get() = title.getValue("maxTokens").jsonPrimitive.int

    /** 生成标题时转写文本的字数上限。 */
    val titleTranscriptCharacterLimit: Int
        get() = title.getValue("transcriptCharacterLimit").jsonPrimitive.int

    val maxTitleCharacters: Int
        get() = title.getValue("maxTitleCharacters").jsonPrimitive.int

}
