/*
 * Builds the entries the find feature can search. The list starts with four fixed navigation
 * targets, then one new-activity entry per offered scenario in the given order, then fixed
 * settings rows. Each FindCommand carries an id, a localized title, a space-separated string of
 * English and Chinese keywords, a localized path label and a destination. Settings rows reuse
 * their id as the destination key, so the settings screen can locate the matching item.
 */
package dev.elrovel.android

import dev.elrovel.core.FindCommand
import dev.elrovel.core.FindDestination
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.OnboardingCopy
import dev.elrovel.core.PromptScenario

/**
 * Stable find-able items plus dynamic scenario rows. The search corpus is copied
 * into each command.
 */
object AndroidFindCommands {
    fun make(offered: List<PromptScenario>): List<FindCommand> {
        // Arguments are id, title, aliases, path label and destination; the navigation entries use
        // their own label as the path.
        val commands = mutableListOf(
            FindCommand("home", OnboardingCopy.navHome, "main 主页", OnboardingCopy.navHome, FindDestination.Home),
            FindCommand("archive", OnboardingCopy.navArchive, "history past meetings records transcripts summaries 历史 会议记录 转写 总结", OnboardingCopy.navArchive, FindDestination.Archive),
            FindCommand("settings", OnboardingCopy.navSettings, "preferences options 偏好 选项", OnboardingCopy.navSettings, FindDestination.Settings()),
            FindCommand("new-activity", OnboardingCopy.navNewActivity, "new meeting start call begin record 开会 起会 开始 会议 通话", OnboardingCopy.navNewActivity, FindDestination.NewActivity()),
        )

        // Each id is "new-activity-" plus the scenario's wire value, so a scenario repeated in
        // offered yields duplicate ids. The title fills the "type" placeholder of
        // findNewActivityOfType with the scenario title in each language.
        offered.forEach { scenario ->
            commands += FindCommand(
                "new-activity-${scenario.wire}",
                LocalizedText(
                    OnboardingCopy.fill(OnboardingCopy.findNewActivityOfType.zh, mapOf("type" to scenario.title.zh)),
                    OnboardingCopy.fill(OnboardingCopy.findNewActivityOfType.en, mapOf("type" to scenario.title.en)),
                ),
                scenarioAliases(scenario),
                OnboardingCopy.navNewActivity,
                FindDestination.NewActivity(scenario),
            )
        }

        // Local row type that only holds the settings data before it is converted to FindCommand.
        data class Item(val id: String, val title: LocalizedText, val section: SettingsSection, val aliases: String)

        // mapTo appends these after the scenario entries. Each path comes from the item's section
        // title, and each destination is Settings with the item id as its key.
        listOf(
            Item("settings-invite", SettingsLabels.inviteCode, SettingsSection.ACCOUNT, "account code redeem beta sign out 账号 激活码 邀请 退出"),
            Item("settings-management", OnboardingCopy.settingsManagementHeader, SettingsSection.ACCOUNT, "organization policy company admin 组织 策略 公司"),
            Item("settings-colour-scheme", SettingsLabels.colourScheme, SettingsSection.APPEARANCE, "brand accent colour color theme 主题色 颜色 配色"),
            Item("settings-pre-meeting-layout", SettingsLabels.preMeetingLayout, SettingsSection.APPEARANCE, "setup screen layout 会前 布局"),
            Item("settings-font-size", SettingsLabels.fontSize, SettingsSection.APPEARANCE, "text size bigger smaller zoom 字体 字号 放大"),
            Item("settings-language", SettingsLabels.language, SettingsSection.LANGUAGE, "interface language locale english chinese 界面语言 中文 英文"),
            Item("settings-summary-language", OnboardingCopy.settingsSummaryLanguage, SettingsSection.LANGUAGE, "summary output 总结 语言"),
            Item("settings-main-use", OnboardingCopy.settingsMainUse, SettingsSection.MEETINGS, "purpose usage 用途 用来 目的"),
            Item("settings-call-types", OnboardingCopy.settingsCallTypesHeader, SettingsSection.MEETINGS, "call types scenarios default 通话类型 场合 默认"),
            Item("settings-style", SettingsLabels.communicationStyle, SettingsSection.MEETINGS, "answering style disc personality 风格 性格"),
            Item("settings-summary-format", OnboardingCopy.settingsSummaryFormat, SettingsSection.SUMMARIES, "summary format email checklist detailed map 总结 格式 邮件 清单 详细 思维导图"),
            Item("settings-permissions", OnboardingCopy.settingsPermissionsHeader, SettingsSection.PRIVACY, "microphone mic access 麦克风 权限"),
            Item("settings-withdraw-consent", OnboardingCopy.settingsWithdrawConsent, SettingsSection.PRIVACY, "consent privacy revoke 同意书 隐私"),
            Item("settings-privacy-policy", SettingsLabels.privacyPolicy, SettingsSection.PRIVACY, "privacy terms legal data 隐私 条款 数据"),
        ).mapTo(commands) { item ->
            FindCommand(item.id, item.title, item.aliases, makeSettingsPath(item.section.title), FindDestination.Settings(item.id))
        }

        return commands
    }

    /**
     * This exhaustive when gives every PromptScenario its own keyword string, so adding a scenario
     * requires adding its aliases here.
     */
    private fun scenarioAliases(scenario: PromptScenario): String = when (scenario) {
        PromptScenario.INTERVIEW -> "job interview candidate 求职 面试 面试者"
        PromptScenario.RECRUITING -> "hiring interviewer screen candidate 招聘 面试官"
        PromptScenario.SALES -> "sales discovery customer deal 销售 客户"
        PromptScenario.SUPPORT -> "customer support refund ticket 客服 工单 退款"
        PromptScenario.GENERAL -> "general meeting team sync 通用 会议 例会"
    }

    /**
     * Fills the "section" placeholder of findPathSettings with the section label in each language
     * separately, keeping Chinese and English aligned.
     */
    private fun makeSettingsPath(sectionLabel: LocalizedText): LocalizedText = LocalizedText(
        OnboardingCopy.fill(OnboardingCopy.findPathSettings.zh, mapOf("section" to sectionLabel.zh)),
        OnboardingCopy.fill(OnboardingCopy.findPathSettings.en, mapOf("section" to sectionLabel.en)),
    )
}
