/*
 * Translates a meeting summary through the relay and reports every outcome through one callback.
 * run checks for blank input, then for consent, and then emits Translating. It then builds a relay
 * client and picks a model route from the subscription's entitlement. It builds the request body,
 * calls chat-completions and parses the reply. Each failure becomes a Failed state that carries
 * display text, plus flags that tell the caller whether to offer a retry or an update.
 */
package dev.elrovel.android

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.ConsentGate
import dev.elrovel.core.PromptCardModel
import dev.elrovel.core.RelayClient
import dev.elrovel.core.RelayException
import dev.elrovel.core.archive.MeetingSummaryTranslator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 会议回顾里把 AI 总结翻译成另一种语言。走 relay 的 chat-completions 出口:发送前读一次同意,
 * 完成后再读一次(发请求期间用户可能已撤回同意,译文此时不能落屏)。
 */
internal object SummaryTranslationFlow {

    /**
     * Idle is the starting value, Translating is emitted once after the input and consent checks
     * pass, and Done or Failed ends each run.
     */
    sealed interface State {
        data object Idle : State
        data object Translating : State
        data class Done(val translation: String) : State
        data class Failed(
            val text: String,
            /** 原地重试有意义? */
            val retryable: Boolean,
            /** 服务端路由拒绝(方言/模型变更):需要更新, 不是原地重试 */
            val fixable: Boolean = false,
        ) : State
    }

    /** MeetingSummaryTranslator.FailureKind → (展示文案, retryable)。纯函数 */
    fun failureText(kind: MeetingSummaryTranslator.FailureKind, zh: Boolean): Pair<String, Boolean> =
        when (kind) {
            // Empty text and model refusal set retryable to false; truncation and every other kind
            // set it to true.
            MeetingSummaryTranslator.FailureKind.EMPTY_TEXT -> (
                if (zh) "没有可翻译的正文" else "Nothing to translate"
            ) to false

            MeetingSummaryTranslator.FailureKind.REFUSED -> (
                if (zh) "模型拒绝了这次翻译" else "The model declined to translate this"
            ) to false

            MeetingSummaryTranslator.FailureKind.TRUNCATED -> (
                if (zh) "译文被截断了 —— 可以再试一次，但可能还是会截"
                else "The translation got cut off — you can try again, but it may get cut off again"
            ) to true

            else -> (
                if (zh) "翻译没有完成，请重试" else "The translation didn’t complete — please retry"
            ) to true
        }

    /** 同意已撤回时的提示文案 */
    fun consentWithdrawnText(zh: Boolean): String = if (zh)
        "同意已撤回，不能把总结发去云端翻译。重新同意之后可以再翻译。"
    else
        "Consent has been withdrawn, so the summary can’t be sent to the cloud to be translated. " +
            "Translate it again after you consent."

    /**
     * run returns only after the relay call has returned or thrown, and it calls onState on the
     * caller's thread.
     */
    fun run(
        consent: ConsentGate,
        cfg: AppConfig,
        markdown: String,
        targetLanguage: String,
        language: AppLanguage,
        onState: (State) -> Unit,
    ) {
        // Only ZH gets Chinese text; every other AppLanguage gets English.
        val zh = language == AppLanguage.ZH
        // Blank input is rejected before consent is read, so it fails as EMPTY_TEXT even when
        // consent is missing.
        if (markdown.isBlank()) {
            val (text, retryable) = failureText(MeetingSummaryTranslator.FailureKind.EMPTY_TEXT, zh)
            return onState(State.Failed(text, retryable))
        }
        if (!consent.isConsentGiven) {
            return onState(State.Failed(consentWithdrawnText(zh), retryable = false))
        }

        // An invalid relay address is reported after Translating has already been emitted.
        onState(State.Translating)
        val baseUrl = cfg.relayBaseUrl
            .toHttpUrlOrNull()
            ?: return onState(State.Failed(
                if (zh) "relay 地址不合法" else "Invalid relay address",
                retryable = false,
            ))

        // The timeout of 180_000 ms is three minutes.
        val relay = RelayClient(baseUrl, cfg.subscriptionToken, userAgent = "android/125", timeoutMillis = 180_000L)
        val translation = try {
            // 按订阅带的 entitlement 决定模型路由
            val dispatch = PromptCardModel.resolve(relay.entitlement)
            // When no route is resolved, the failure is marked fixable and not retryable. Any
            // refusal other than the two named ones, null included, gets the model-provider text.
            val dialect = dispatch.routing ?: return onState(State.Failed(
                when (dispatch.refusal) {
                    PromptCardModel.Refusal.UNSUPPORTED_DIALECT ->
                        if (zh) "服务端换了请求方言，这一版还不会 —— 请更新 Moqi"
                        else "The server switched request dialect and this version can’t speak it — please update Moqi"
                    PromptCardModel.Refusal.MISSING_FIELDS ->
                        if (zh) "服务端没有说用哪个模型"
                        else "The server did not say which model to use"
                    else ->
                        if (zh) "服务端换了模型上游，这一版还不认识它 —— 请更新 Moqi"
                        else "The server switched model provider and this version doesn’t know it — please update Moqi"
                },
                retryable = false,
                fixable = true,
            ))
            // The upstream, model and token-limit key all come from the resolved route, so the
            // body follows whatever the entitlement selects.
            val body = MeetingSummaryTranslator.requestBody(
                markdown, targetLanguage,
                upstream = dialect.upstream, model = dialect.model,
                tokenLimitKey = dialect.tokenLimitKey,
            )
            val raw = relay.chatCompletions(body)
            // The parsed text becomes the translation; parse errors arrive as
            // TranslationException.
            MeetingSummaryTranslator.parse(raw)
        } catch (error: MeetingSummaryTranslator.TranslationException) {
            val (text, retryable) = failureText(error.kind, zh)
            // 技术细节跟正文分开展示, 控到 160 字给诊断信息看。
            val detail = error.message?.substringAfter("): ", "")?.take(160).orEmpty()
            return onState(State.Failed(if (detail.isNotBlank()) "$text ($detail)" else text, retryable))
        } catch (error: RelayException) {
            return onState(State.Failed(
                (if (zh) "连不上 Moqi 服务端，稍后再试" else "Can’t reach Moqi’s server — try again in a moment") +
                    " (http-${error.statusCode})",
                retryable = true,
            ))
        } catch (error: Throwable) {
            return onState(State.Failed(
                (if (zh) "翻译没有完成，请重试" else "The translation didn’t complete — please retry") +
                    " (${error.javaClass.simpleName})",
                retryable = true,
            ))
        }

        // 发送之后、结果落屏之前再验一次 — 网络往返期间用户可能已撤回同意。
        if (!consent.isConsentGiven) {
            return onState(State.Failed(consentWithdrawnText(zh), retryable = false))
        }
        // Done is reached only when consent still holds after the reply has been parsed.
        onState(State.Done(translation))
    }
}
