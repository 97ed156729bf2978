/*
 * Lists the closed set of places a found command can lead to.
 */
package dev.elrovel.core

/** 指令执行后的落点。 */
public sealed class FindDestination {
    public data object Home : FindDestination()  // 主页
    public data object Archive : FindDestination()  // 笔记档案
    /**
     * A null section opens the settings root, while a non-null section opens that settings page.
     */
    public data class Settings(val section: String? = null) : FindDestination()  // 设置根 / 某设置页
    public data class NewActivity(val scenario: PromptScenario? = null) : FindDestination()  // 新建活动，可带场景
}
