package dev.elrovel.android

import dev.elrovel.core.AppLanguage
import dev.elrovel.core.LocalizedText

/** Why an analysis card could not be shown. Each value owns its user-facing copy in every
 *  [AppLanguage]. */
enum class CardFailure(val copy: LocalizedText) {
    /** Transport: the request could not be sent. */
    SEND_FAILED(LocalizedText("发不出去（网络或授权）", "Can't send (network or auth)")),

    /** The answer arrived but failed validation; the whole card is dropped. */
    MALFORMED(LocalizedText("这一张没通过校验，已整张丢弃", "This one failed validation and was dropped entirely")),

    /** The configured relay address is not acceptable. */
    BAD_SERVER_ADDRESS(LocalizedText("relay 地址不合法", "Invalid relay address")),

    /** The server never said which model to use. */
    UNKNOWN_MODEL(LocalizedText(
        "服务器没有说明该用哪个模型，这一场没有提示卡",
        "The server didn’t say which model to use — no prompt cards this meeting"
    )),

    /** The server asked for a request format this version can't produce; `%s` is that format. */
    UNSUPPORTED_DIALECT(LocalizedText(
        "服务器要求的请求格式「%s」这个版本不支持，这一场没有提示卡（请更新 app）",
        "The server requires request format “%s”, which this version can’t produce — no prompt cards this meeting (please update the app)"
    )),

    /** The server named a model provider this version doesn't recognise. */
    UNKNOWN_UPSTREAM(
        LocalizedText(
            "服务端换了模型上游，这一版还不认识它 —— 请更新 Moqi",
            "The server switched model provider and this version doesn’t know it — please update Moqi",
        ),
    );

    /** The copy in [language], with every `%s` replaced by [arg]. */
    fun text(language: AppLanguage, arg: String = ""): String = copy[language].replace("%s", arg)
}
