/*
 * Uses the same loading pattern as MeetingSummaryPromptCorpus, but for the translation resource:
 * one lazy parse, and getters that walk the tree again and throw on a missing key. It supplies the
 * translation prompt template and language name, both keyed by target language. It also supplies
 * the output schema, a token limit, the Han ratio threshold read by
 * MeetingSummaryTextLanguage.detect, and a list of detection test cases.
 */
package dev.elrovel.core.archive

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 会议记录里**语言不对**那段的补译 prompt——`meeting-summary-translation-prompt.json`。
 *
 * 和 [MeetingSummaryPromptCorpus] 同一套结构。
 */
object MeetingSummaryTranslationCorpus {
    private const val RESOURCE = "/meeting-summary-translation-prompt.json"

    /**
     * First access throws if the resource is missing, and lazy runs the initializer again on the
     * next access.
     */
    private val root: JsonObject by lazy {
        val bytes = MeetingSummaryTranslationCorpus::class.java
            .getResourceAsStream(RESOURCE)?.readBytes()
            ?: error("meeting-summary-translation-prompt.json 不在 resources 里 —— 打包配置坏了")
        Json.parseToJsonElement(bytes.decodeToString()).jsonObject
    }

    /** 资源文件的原始字节,每次重新读取。 */
    fun rawBytes(): ByteArray =
        MeetingSummaryTranslationCorpus::class.java.getResourceAsStream(RESOURCE)!!.use { it.readBytes() }

    /** 补译 system prompt 模板,按目标语言选中英文版本。 */
    fun systemPromptTemplate(targetLanguage: String): String =
        root.getValue("systemPrompt").jsonObject.getValue(
            if (MeetingSummaryPromptCorpus.isEn(targetLanguage)) "en" else "zh",
        ).jsonPrimitive.content

    /** 目标语言在文里被怎么称呼,按目标语言选中英文版本。 */
    fun targetLanguageName(targetLanguage: String): String =
        root.getValue("targetLanguageNames").jsonObject.getValue(
            if (MeetingSummaryPromptCorpus.isEn(targetLanguage)) "en" else "zh",
        ).jsonPrimitive.content

    /** 补译的输出 schema,和总结的 schema 分开。 */
    val outputSchemaJson: String
        get() = root.getValue("outputSchema").toString()

    val maxTokens: Int
        get() = root.getValue("maxTokens").jsonPrimitive.int

    /**
     * Read again on every detect call. The comparison there is >=, so a ratio exactly equal to
     * this value counts as Chinese.
     */
    val hanRatioThreshold: Double
        get() = root.getValue("hanRatioThreshold").jsonPrimitive.double

    /**
     * 语言检测用例 `(text, expectedLanguage)` —— expected 为 null 表示应判为"说不清"。
     */
    val detectCases: List<Pair<String, String?>>
        get() = root.getValue("detectCases").jsonArray.map { element ->
            val obj = element.jsonObject
            // A missing "expected" key and an explicit JSON null both map to null, which means the
            // text is expected to be undecidable.
            obj.getValue("text").jsonPrimitive.content to
                obj["expected"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
        }
}
