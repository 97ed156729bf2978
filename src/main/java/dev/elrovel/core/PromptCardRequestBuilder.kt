/*
 * Builds the chat request for the subjective summary card. toWireSegments turns subtitle lines
 * into WireSegments, and buildUserTurn serialises them into a nonce-fenced TRANSCRIPT_DATA block.
 * When the transcript ends with remote speech, buildUserTurn also adds a CURRENT_QUESTION block
 * built by trailingRemoteRun. buildChatBody then pairs that user turn with a system text made of
 * the scenario directive, the stable context lines and the lazily loaded schema. The caller
 * supplies the nonce for buildUserTurn, normally from newNonce, and both fences of one turn use
 * that same value.
 */
package dev.elrovel.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.security.SecureRandom

/**
 * 主观小结卡的请求构造。
 *
 * 转写里是别人说的话，可能夹带指令。user turn 把转写数据和当前问题各自包进带 nonce 的
 * 围栏，数据段里的内容无法伪造出围栏的结束标记。
 */
public object PromptCardRequestBuilder {

    /** 同一个问题的相邻对方片段，起始时间相差不超过这个值才并成一句。 */
    public const val SAME_QUESTION_JOIN_GAP_MS: Int = 12_000

    // 围栏 nonce 必须不可预测
    private val nonceRandom = SecureRandom()

    /**
     * Read from the classpath once, on first access; if the resource is missing, that first access
     * throws IllegalStateException from loadResource.
     */
    public val schemaJson: String by lazy { loadResource("/prompt-card-schema.json") }

    @Deprecated("用 PromptScenario.directive + StableContextLines 代替")
    public val systemText: String by lazy { loadResource("/prompt-card-system.txt") }

    /** 16 字节随机 nonce 的十六进制串。 */
    public fun newNonce(): String =
        (1..16).joinToString("") { "%02x".format(nonceRandom.nextInt(256)) }

    /**
     * Remote lines become speaker spk_1 on track "remote", and all others become spk_2 on "local".
     * A null startMs becomes 0 and text is trimmed, so a remote line "  hi " with no start gives
     * ("spk_1", 0, "hi", "remote").
     */
    public fun toWireSegments(
        lines: List<SubtitleLine>,
        isRemote: (SubtitleLine) -> Boolean,
    ): List<WireSegment> = lines.map { line ->
        val remote = isRemote(line)
        WireSegment(
            if (remote) "spk_1" else "spk_2",
            line.startMs ?: 0,
            line.text.trim(),
            if (remote) "remote" else "local",
        )
    }

    /**
     * 结尾连续的对方片段拼成的一句话；相邻片段间隔超过 [SAME_QUESTION_JOIN_GAP_MS]
     * 或遇到非对方片段即停。没有则返回 null。
     */
    public fun trailingRemoteRun(segments: List<WireSegment>): String? {
        // Walks from the end backwards, and addFirst keeps the collected texts in chronological
        // order.
        val run = ArrayDeque<String>()
        var laterStartMs: Int? = null
        for (i in segments.indices.reversed()) {
            val segment = segments[i]
            if (segment.track != "remote") break
            // The gap is measured between neighbouring starts, not from the last segment. With
            // remote starts 0, 10000 and 25000, 25000 is taken, 25000 − 10000 = 15000 > 12000
            // stops the walk, and only the last text is returned.
            if (laterStartMs != null && laterStartMs - segment.startMs > SAME_QUESTION_JOIN_GAP_MS) break
            run.addFirst(segment.text)
            laterStartMs = segment.startMs
        }
        // An empty list or a final local segment leaves the run empty, so the result is null and
        // no question fence is written.
        return if (run.isEmpty()) null else run.joinToString(" ")
    }

    public fun buildUserTurn(segments: List<WireSegment>, trigger: String, nonce: String): String {
        // encodeDefaults makes WireSegment fields that still hold their default values appear in
        // the JSON instead of being dropped.
        val json = Json { encodeDefaults = true }
        val sb = StringBuilder()
        sb.append("Trigger: ").append(trigger).append('\n')
        // The transcript goes in as one JSON array, so segment text sits inside JSON strings
        // within the fence.
        appendFenced(sb, "TRANSCRIPT_DATA", nonce, json.encodeToString(ListSerializer(WireSegment.serializer()), segments))
        // The question text is appended raw and not JSON-encoded, and the same words also appear
        // inside TRANSCRIPT_DATA.
        trailingRemoteRun(segments)?.let { question ->
            sb.append('\n')
            appendFenced(sb, "CURRENT_QUESTION", nonce, question)
        }
        return sb.toString()
    }

    /** 拼请求体：system（场景 directive + 稳定上下文 + schema）与 user turn。 */
    public fun buildChatBody(
        model: String,
        userTurn: String,
        pointsLanguage: String = "zh",
        keySentenceLanguage: String = "en",
        scenario: PromptScenario = PromptScenario.DEFAULT,
        profileContext: String = "",
    ): String {
        // 只有带了资料时才加材料标题
        val materialsHeader = if (StableContextLines.hasContent(profileContext)) MeetingMaterials.PROFILE_REF else ""
        // The system text is the directive, a blank line, the rendered context, a blank line and
        // then the schema instruction with the full schema appended.
        val system = scenario.directive + "\n\n" +
            StableContextLines.render(
                materialsHeader,
                profileContext,
                pointsLanguage,
                keySentenceLanguage,
            ) +
            "\n\nReturn ONLY a json object conforming EXACTLY to this JSON Schema. Every required field must be present; do not add, rename, flatten or omit any field:\n$schemaJson"
        // The body holds a system message followed by a user message, JSON-object response format,
        // a 1024 max_tokens cap and reasoning_effort "none".
        return buildJsonObject {
            put("model", model)
            put("max_tokens", 1024)
            putJsonArray("messages") {
                add(buildJsonObject { put("role", "system"); put("content", system) })
                add(buildJsonObject { put("role", "user"); put("content", userTurn) })
            }
            putJsonObject("response_format") { put("type", "json_object") }
            put("reasoning_effort", "none")
        }.toString()
    }

    /**
     * Writes "<NAME nonce=N>", a newline, the body, a newline and "</NAME nonce=N>", with no
     * trailing newline after the closing tag.
     */
    private fun appendFenced(sb: StringBuilder, name: String, nonce: String, body: String) {
        sb.append('<').append(name).append(" nonce=").append(nonce).append(">\n")
            .append(body).append("\n</").append(name).append(" nonce=").append(nonce).append('>')
    }

    /**
     * Inside this object, this private member is called rather than the top-level loadResource; a
     * missing path throws IllegalStateException.
     */
    private fun loadResource(path: String): String =
        PromptCardRequestBuilder::class.java.getResourceAsStream(path)
            ?.readBytes()?.decodeToString()
            ?: error("$path 不在 resources 里 —— 打包配置坏了")
}
