package dev.elrovel.core

enum class TranslationRoute {
    ORIGINAL,       // 原文
    TRANSLATION,    // 译文
    /**
     * The assembler treats this like ORIGINAL; only TRANSLATION is separated.
     */
    NONE_STATUS,    // 无翻译状态: 按原文处理
}
