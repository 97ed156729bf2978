package dev.elrovel.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PromptCardParser {
    // Keys the card doesn't model are ignored.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parse a chat-completions response body. Pulls
     * `choices[0].message.content` and decodes it as [PromptCard].
     *
     * Sanity check: `key_sentences` must be present and non-empty.
     *
     * Throws [PromptCardParseException] on any failure.
     */
    fun parseChatCompletion(raw: String): PromptCard {
        val root = try {
            // A valid JSON root that isn't an object also lands in the catch.
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Throwable) {
            throw PromptCardParseException("响应不是 JSON：${e.message}")
        }

        // Upstream errors arrive as an `error` member of the body.
        root["error"]?.let { err ->
            throw PromptCardParseException("上游错误：$err")
        }

        val choices = root["choices"]?.jsonArray
            ?: throw PromptCardParseException("响应里没有 choices")
        if (choices.isEmpty()) throw PromptCardParseException("choices 是空的")

        // Only the first choice is read; any others are ignored.
        val content = choices[0].jsonObject["message"]?.jsonObject
            ?.get("content")?.jsonPrimitive?.content
            ?: ""  // tolerate null -> empty so we still produce a useful error
        // Whitespace-only content counts as blank too.
        if (content.isBlank()) {
            // Empty content usually means the reasoning consumed max_tokens;
            // the message names reasoning so it's obvious what to check.
            throw PromptCardParseException(
                "content 是空的 —— 多半是 reasoning 吃光了 max_tokens（检查 reasoning_effort）",
            )
        }

        val card = try {
            // content is itself JSON text, decoded a second time into the card.
            json.decodeFromString(PromptCard.serializer(), content)
        } catch (e: Throwable) {
            throw PromptCardParseException("卡片 JSON 解析失败：${e.message}")
        }

        // keySentences defaults to empty, so a card lacking the key decodes cleanly and is
        // rejected only here.
        if (card.keySentences.isEmpty()) {
            throw PromptCardParseException("卡片缺 key_sentences（可能被拍平成裸字符串）")
        }
        return card
    }
}
