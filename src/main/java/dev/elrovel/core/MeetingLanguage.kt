package dev.elrovel.core

/**
 * 会议中「我这一侧说什么语言」的解析规则。
 *
 * 这里只做解析，不碰存储。
 */
object MeetingLanguage {

    /**
     * 解析会议的「我这一侧」语言。
     *
     * - [stored]：存储里的原始值（null = 用户从未设过）。
     * - 存的值若是 Soniox 支持的语言就用它；
     * - 否则（没设过、或不支持的 code）一律**回落到当前界面语言**。
     */
    fun resolve(stored: String?, interfaceLanguage: AppLanguage): String =
        if (stored != null && SonioxLanguage.isSupported(stored)) stored else interfaceLanguage.wire
}
