package dev.elrovel.core

/**
 * Prompt-card 模型解析：给定 [Entitlement]，算出该用什么模型、返回哪个 token 上限键、走哪个上游。
 *
 * 本对象只做"给定 entitlement → 路由"的纯函数，不依赖 Android。
 * entitlement 里的 `prompt_card_model` / `token_limit_key` 为空时，按 `chat_upstream` 用 [modelFor] /
 * [tokenLimitKey] 回落；回落不到就返回 [Refusal]。
 */
object PromptCardModel {

    /**
     * 客户端能处理的 `chat_dialect` 值。空串视为未声明并放行；集合外的非空值由 [resolve] 返回
     * [Refusal.UNSUPPORTED_DIALECT]。
     */
    val SUPPORTED_DIALECTS: Set<String> = setOf("openai")

    /** [resolve] 拒绝的原因。调用方按 case 自己选文案。 */
    enum class Refusal {
        /** `chat_dialect` 非空且不在 [SUPPORTED_DIALECTS] 内。 */
        UNSUPPORTED_DIALECT,

        /** `chat_upstream` 和 `prompt_card_model` 都空。 */
        MISSING_FIELDS,

        /** 需要按 `chat_upstream` 回落模型或 token 上限键，但该上游不是本客户端认识的上游。 */
        UNKNOWN_UPSTREAM,
    }

    /**
     * 按上游厂商（[Entitlement.chatUpstream]）给出回落模型名；未知上游返回 null。
     */
    fun modelFor(chatUpstream: String?): String? = when (chatUpstream?.trim()?.lowercase()) {
        "openai" -> "gpt-5-mini"
        "anthropic" -> "claude-haiku-4-5"
        "deepseek" -> "deepseek-v4-flash"
        else -> null
    }

    /**
     * 按上游厂商给出请求里填 token 上限的 JSON key：OpenAI 用 `max_completion_tokens`，其余用 `max_tokens`。
     */
    fun tokenLimitKey(chatUpstream: String?): String =
        if (chatUpstream?.trim()?.lowercase() == "openai") "max_completion_tokens" else "max_tokens"

    /**
     * [entitlement] 对应的路由；被拒绝时返回 null——原因见 [resolve] 的 [Refusal] 分类。
     */
    fun routingFor(entitlement: Entitlement): ChatRouting? = resolve(entitlement).routing

    /**
     * 解析 prompt-card 路由。格式错误或未知的 entitlement 返回结构化 [Refusal]：
     *
     * - `chat_dialect` 非空且不在 [SUPPORTED_DIALECTS] 内 → [Refusal.UNSUPPORTED_DIALECT]
     * - `chat_upstream` 与 `prompt_card_model` 都空 → [Refusal.MISSING_FIELDS]
     * - 模型或 token 上限键需要回落、而 `chat_upstream` 未知 → [Refusal.UNKNOWN_UPSTREAM]
     */
    fun resolve(entitlement: Entitlement): Resolution {
        val dialect = entitlement.chatDialect.trim().lowercase()
        if (dialect.isNotEmpty() && dialect !in SUPPORTED_DIALECTS) return Resolution(null, Refusal.UNSUPPORTED_DIALECT)

        val upstream = entitlement.chatUpstream
        if (upstream.isBlank() && entitlement.promptCardModel.isBlank()) {
            return Resolution(null, Refusal.MISSING_FIELDS)
        }
        val modelKnown = modelFor(upstream) != null
        val model = entitlement.promptCardModel.trim().ifEmpty {
            modelFor(upstream) ?: return Resolution(null, Refusal.UNKNOWN_UPSTREAM)
        }
        val key = entitlement.tokenLimitKey.trim().ifEmpty {
            if (!modelKnown) return Resolution(null, Refusal.UNKNOWN_UPSTREAM)
            tokenLimitKey(upstream)
        }
        return Resolution(ChatRouting(model, key, upstream), null)
    }

    /**
     * 解析出的路由：模型、token 上限键与上游。无序列化——调用方拿这些构自己的请求 DTO。
     */
    data class ChatRouting(val model: String, val tokenLimitKey: String, val upstream: String)

    /**
     * [resolve] 的结果：成功时 [routing] 非空，拒绝时 [refusal] 非空。
     */
    data class Resolution(val routing: ChatRouting?, val refusal: Refusal?)
}
