/*
 * Holds the app's user-facing strings as `LocalizedText` pairs, with the Chinese text first and
 * the English second, grouped by screen. The groups are the setup steps, Settings, home and
 * navigation, Find, organization policy, summaries, the archive and transcript editing. A text
 * with `{name}` tokens is a template. A caller picks the text for the current language and passes
 * it, with a values map, to `fill`, which swaps each token for its value. The `all` map keys each
 * string by its property name in insertion order, so a newly declared property must also be added
 * to `all` by hand.
 */
package dev.elrovel.core

/**
 * Bilingual UI copy (zh first, then en) for the first-run flow, Settings and the app shell.
 *
 * `{placeholder}` tokens are filled at the use site (`fill`), never hardcoded into a value.
 */
object OnboardingCopy {

    // ---- Shell: frame, progress, actions, language ----------------------------------------

    /** The brand name; the same in both languages. */
    val wordmark = LocalizedText("Moqi", "Moqi")

    /** Progress copy. */
    val stepProgress = LocalizedText(
        "第 {n} 步，共 {total} 步",
        "Step {n} of {total}",
    )

    /**
     * Each label is its own property, so two buttons can share wording now and still be reworded
     * apart later without touching each other's callers.
     */
    val actionContinue = LocalizedText("继续", "Continue")
    val actionBack = LocalizedText("上一步", "Back")

    /**
     * Skip and Not now are separate keys with different wording in both languages; which one a
     * step shows is decided by its caller, not here.
     */
    val actionSkip = LocalizedText("跳过", "Skip")
    val actionNotNow = LocalizedText("暂不", "Not now")

    /**
     * Language names are themselves localized: with English selected the Chinese option reads
     * "Chinese", and with Chinese selected it reads 中文, so the option names follow the current UI
     * language.
     */
    val languageLabel = LocalizedText("语言", "Language")
    val languageNameZh = LocalizedText("中文", "Chinese")
    val languageNameEn = LocalizedText("英文", "English")

    // ---- 1. Welcome + consent --------------------------------------------------------------

    val consentGiven = LocalizedText(
        "你已同意 Moqi 处理会议音频和转写的方式。",
        "You have agreed to how Moqi processes meeting audio and transcripts.",
    )

    /**
     * Points to Settings for reviewing or withdrawing consent, which matches
     * settingsWithdrawConsent and its note further down; if withdrawal moves elsewhere, both
     * places need the same change.
     */
    val consentChangeLater = LocalizedText(
        "你可以随时在设置中查看或撤回同意。",
        "You can review or withdraw your consent at any time in Settings.",
    )

    /**
     * States three things: transcripts are forwarded through the server, they are not stored, and
     * archives are not stored. Any change to that policy must be made in both language texts
     * together so the two never disagree.
     */
    val privacyLine = LocalizedText(
        "转写内容经我们的服务器转发给模型厂商，但我们不存储；归档也不存储。",
        "Transcripts are forwarded through our server to the model vendor, but we do not store them; archives are not stored either.",
    )

    // ---- 2. Call types ---------------------------------------------------------------------

    val callTypesBody = LocalizedText(
        "会前只提供你选择的类型，可在设置中更改。",
        "Only the types you choose are offered before a meeting. You can change this in Settings.",
    )

    /** The badge on the default call type. */
    val callTypesDefaultBadge = LocalizedText("默认", "Default")

    /**
     * The explicit public modifier changes nothing, since Kotlin members are public by default;
     * callers see this property exactly like the others.
     */
    public val callTypesSetDefault = LocalizedText("设为默认", "Set as default")

    /**
     * Validation message for the call-type choice; this object only holds the text, and whatever
     * shows it decides when an empty choice counts as an error.
     */
    val callTypesNeedOne = LocalizedText("至少选择一项。", "Choose at least one.")

    // ---- 3. Main use-case ------------------------------------------------------------------

    val mainUseTitle = LocalizedText(
        "你主要会用 Moqi 做什么？",
        "What will you mainly use Moqi for?",
    )

    /**
     * The English says calls start with the matching call type, and the Chinese says that type is
     * used by default; both end by pointing to Settings.
     */
    val mainUseBody = LocalizedText(
        "Moqi 会默认使用对应的通话类型，可在设置中更改。",
        "Moqi will start your calls with the matching call type. You can change this in Settings.",
    )

    /**
     * Six main-use options, each a separate key; adding or dropping one means adding or dropping
     * its entry in `all` as well.
     */
    val mainUseSales = LocalizedText("销售通话", "Sales calls")
    val mainUseSupport = LocalizedText("客服", "Customer support")
    val mainUseMeetings = LocalizedText("工作会议", "Meetings at work")
    /**
     * The two interview options share a prefix and differ only in the role after the separator, a
     * middle dot in Chinese and a dash in English, so keep the shared part identical when editing
     * either.
     */
    val mainUseInterviewCandidate = LocalizedText("求职面试 · 我是面试者", "Job interview — I'm the candidate")
    val mainUseInterviewer = LocalizedText("求职面试 · 我是招聘者", "Job interview — I'm the interviewer")
    val mainUseOther = LocalizedText("其他", "Something else")

    // ---- 4. System permissions -------------------------------------------------------------

    val permissionsTitle = LocalizedText("授予访问权限", "Allow access")

    /**
     * Both texts promise that setup continues by itself once access is allowed; the permission
     * check that makes that true is not in this object.
     */
    val permissionsBody = LocalizedText(
        "Moqi 需要这些权限才能听到通话。授权后会自动继续。",
        "Moqi needs access to hear the call. Setup continues as soon as access is allowed.",
    )

    /**
     * Each permission has a name and a one-line reason: the microphone covers the user's own
     * voice, and system audio covers the other side's.
     */
    val permMicrophone = LocalizedText("麦克风", "Microphone")

    val permMicrophoneReason = LocalizedText("用于听到你说的话。", "To hear what you say.")

    val permSystemAudio = LocalizedText("系统音频", "System audio")

    val permSystemAudioReason = LocalizedText("用于听到对方说的话。", "To hear what the other side says.")

    /**
     * Allow and Open Settings are actions, while Allowed and Not allowed are status words for the
     * same permission row.
     */
    val permAllow = LocalizedText("允许", "Allow")
    val permOpenSettings = LocalizedText("打开设置", "Open Settings")
    val permAllowed = LocalizedText("已允许", "Allowed")
    val permNotAllowed = LocalizedText("未允许", "Not allowed")

    /** Shown when access was granted but only takes effect after a restart. */
    val permRestartLine = LocalizedText(
        "权限刚刚授予，重启 Moqi 后生效。",
        "Access was just allowed. Restart Moqi to use it.",
    )
    /**
     * Restart and Check again go with permRestartLine above, for the case where access was granted
     * but only applies after a restart.
     */
    val permRestart = LocalizedText("重启 Moqi", "Restart Moqi")
    val permCheckAgain = LocalizedText("重新检查", "Check again")

    // ---- 5. Materials, scoped by type, and what is sent ------------------------------------

    val materialsTitle = LocalizedText("资料", "Materials")

    /**
     * Says materials are optional and scoped to a single call type; the sendsMaterials entries
     * below describe what is derived from them.
     */
    val materialsBody = LocalizedText(
        "可选。按通话类型添加资料，Moqi 只在该类型的通话中使用。",
        "Optional. Add material for each call type. Moqi uses it only on calls of that type.",
    )

    /**
     * These are status labels and actions for one materials row per call type.
     */
    val materialsNone = LocalizedText("未添加", "None added")
    /**
     * Two row states and two actions; this object does not tie a state to an action, so the caller
     * chooses which pair a row shows.
     */
    val materialsAdded = LocalizedText("已添加", "Added")
    val materialsAdd = LocalizedText("添加", "Add")
    val materialsEdit = LocalizedText("编辑", "Edit")

    /** What leaves the device during a call. */
    val sendsTranscript = LocalizedText("最近的转写", "The latest transcript")

    /**
     * Interview and recruiting name the same two documents from opposite sides: the user's own CV
     * here, and the candidate's CV seen by the recruiter in the next entry.
     */
    val sendsMaterialsInterview = LocalizedText(
        "由你的简历和岗位描述生成的摘要",
        "A summary derived from your CV and the job description",
    )

    val sendsMaterialsRecruiting = LocalizedText(
        "由岗位描述和候选人简历生成的摘要",
        "A summary derived from the job description and the candidate CV",
    )

    /**
     * Sales, support and general each name their own source; like the interview and recruiting
     * entries, each says only a summary derived from that material is sent.
     */
    val sendsMaterialsSales = LocalizedText(
        "由你的产品资料生成的摘要",
        "A summary derived from your product material",
    )

    val sendsMaterialsSupport = LocalizedText(
        "由你的知识库生成的摘要",
        "A summary derived from your knowledge base",
    )

    val sendsMaterialsGeneral = LocalizedText(
        "由你的会议资料生成的摘要",
        "A summary derived from your meeting material",
    )

    /**
     * The no-material entry; unlike the five sendsMaterials entries above, its text names no
     * source document.
     */
    val sendsNoMaterials = LocalizedText("不带资料", "No materials")

    // ---- 6. Setup complete -----------------------------------------------------------------

    val doneTitle = LocalizedText("设置完成", "Setup complete")

    /**
     * Closing copy for the last step; it repeats the promise made by earlier step bodies that
     * everything can be changed in Settings.
     */
    val doneBody = LocalizedText(
        "以上设置都可以在设置中更改。",
        "You can change any of this in Settings.",
    )

    val doneGoHome = LocalizedText("进入首页", "Go to Home")

    /** Shown when the language preference cannot be saved. */
    val languageSaveFailed = LocalizedText(
        "无法保存语言选择。原来的界面语言未改变，请重试。",
        "Could not save your language. Your previous language is unchanged. Try again.",
    )

    // ---- Settings management section -------------------------------------------------------

    val settingsRunSetupAgain = LocalizedText("重新运行初始设置", "Run setup again")
    /**
     * Settings headers and labels; settingsMainUseNotSet is the fallback text for a main use that
     * has no value.
     */
    val settingsCallTypesHeader = LocalizedText("通话类型", "Call types")
    val settingsMainUse = LocalizedText("主要用途", "Main use")
    val settingsMainUseNotSet = LocalizedText("未设置", "Not set")
    val settingsPermissionsHeader = LocalizedText("权限", "Permissions")
    val settingsManagementHeader = LocalizedText("管理", "Management")

    val settingsConsentHeader = LocalizedText("同意书", "Consent")
    val settingsWithdrawConsent = LocalizedText("撤回同意", "Withdraw consent")

    /**
     * Describes what withdrawing consent does; the stopping and re-asking are done elsewhere, so
     * this text must change if that behavior changes.
     */
    val settingsWithdrawConsentNote = LocalizedText(
        "Moqi 会停止发送音频和转写，下次通话前会重新征求你的同意。",
        "Moqi stops sending audio and transcripts and asks for your consent again before the next call.",
    )

    // ---- Pre-meeting prompt ----------------------------------------------------------------

    val premeetingCannotHear = LocalizedText(
        "Moqi 还听不到通话。",
        "Moqi cannot hear the call yet.",
    )
    /**
     * Action text that goes with premeetingCannotHear and leads to the permissions.
     */
    val premeetingReviewPermissions = LocalizedText("查看权限", "Review permissions")

    // ---- Home + app chrome -----------------------------------------------------------------

    val homeSubtitle = LocalizedText("这次打算怎么用？", "How are you using it this time?")

    /**
     * Heading for the list whose empty state is the title and body that follow.
     */
    val homeRecentActivity = LocalizedText("最近活动", "Recent Activity")

    /** The empty state of the recent-activity list. */
    val homeRecentEmptyTitle = LocalizedText("还没有最近活动", "No recent activity yet")
    val homeRecentEmptyBody = LocalizedText(
        "开始使用后，你的会议和活动会显示在这里。",
        "Your meetings and activity will appear here once you start.",
    )

    /**
     * Status word for an activity that has a summary; archiveNotSummarized is the opposite status
     * in the archive.
     */
    val homeSummarized = LocalizedText("已总结", "Summarized")

    /** Navigation labels plus the menu's accessibility labels. */
    val navArchive = LocalizedText("归档", "Archive")
    val navNewActivity = LocalizedText("新建活动", "New Activity")
    /**
     * Separate open and close labels rather than one shared label, so the spoken name can match
     * whether the menu is open or closed.
     */
    val navOpenMenu = LocalizedText("打开导航", "Open navigation")
    val navCloseMenu = LocalizedText("关闭导航", "Close navigation")

    /** Find: searches meetings and settings on this device. */
    val findLabel = LocalizedText("查找", "Find")
    /**
     * Placeholder of the Find field; findIdle restates the same scope in full.
     */
    val findPlaceholder = LocalizedText("搜索会议或设置", "Search meetings or settings")
    val findClose = LocalizedText("关闭", "Close")

    /**
     * Names the scope of Find: meetings, and settings by their real names, all read from this
     * device.
     */
    val findIdle = LocalizedText(
        "会议，以及每一项设置的真实名称，全部只读本机。",
        "Meetings and every setting by its real name, all read from this device.",
    )
    /**
     * Template with one token, {query}. The quotes are part of the template, corner brackets in
     * Chinese and curly quotes in English, so callers pass the bare query. For example,
     * query=budget gives Nothing matched “budget”. Find only reads what is on this device; it does
     * not guess.
     */
    val findNoMatch = LocalizedText(
        "没有匹配「{query}」。查找只读本机，不猜。",
        "Nothing matched “{query}”. Find only reads what is on this device; it does not guess.",
    )
    /**
     * Result group headings: meetings that matched, and places to go to.
     */
    val findGroupMeetings = LocalizedText("会议", "Meetings")
    val findGroupGoTo = LocalizedText("前往", "Go to")
    /**
     * Takes {meetings} and {settings}; the 0 token / 0 tokens part is literal text in both
     * languages, not a token, so fill never changes it. With meetings=3 and settings=12, the
     * English becomes 3 meetings · 12 settings · 0 tokens.
     */
    val findFooterCounts = LocalizedText(
        "{meetings} 场会议 · {settings} 项设置 · 0 token",
        "{meetings} meetings · {settings} settings · 0 tokens",
    )

    /**
     * Fills {type} with a call-type name: type=Sales gives New Activity: Sales. The caller must
     * pass a name that is already in the current language, because fill does no translation.
     */
    val findNewActivityOfType = LocalizedText("新建活动：{type}", "New Activity: {type}")
    /** Where a setting lives. */
    val findPathSettings = LocalizedText("设置 → {section}", "Settings → {section}")

    val navHome = LocalizedText("首页", "Home")
    val navSettings = LocalizedText("设置", "Settings")

    // ---- Organization policy ---------------------------------------------------------------
    /** The line shown when no policy applies. */
    val orgPolicyNone = LocalizedText(
        "没有适用的组织策略，所有功能均可使用。",
        "No organization policy applies. Everything is allowed.",
    )
    /**
     * Labels for organization-policy rows.
     */
    val orgAllowedCallTypes = LocalizedText("允许的通话类型", "Allowed call types")
    val orgSummaryExport = LocalizedText("导出摘要", "Summary export")
    val orgFollowUpEmail = LocalizedText("跟进邮件", "Follow-up email")
    val orgFollowUpTemplates = LocalizedText("跟进邮件模板", "Follow-up templates")
    val orgArchiveRetention = LocalizedText("归档保留期", "Archive retention")
    /**
     * Fills {days}: days=30 gives 30 days or 30 天. orgRetentionNoLimit is the separate text for no
     * limit, since this template has no wording for that case.
     */
    val orgRetentionDays = LocalizedText("{days} 天", "{days} days")
    val orgRetentionNoLimit = LocalizedText("不限", "No limit")
    val orgScreenSharePrivacy = LocalizedText("屏幕共享隐私模式", "Screen-share privacy")
    /**
     * These share their English wording with permAllowed and permNotAllowed, but the Chinese
     * differs (允许/不允许 versus 已允许/未允许), so the pairs cannot be merged into one key without changing
     * the Chinese text.
     */
    val orgAllowed = LocalizedText("允许", "Allowed")
    val orgNotAllowed = LocalizedText("不允许", "Not allowed")

    /**
     * Link, title and close text for the full consent guide.
     */
    val consentGuideLink = LocalizedText("阅读完整说明", "Read the full guide")
    val consentGuideTitle = LocalizedText("Moqi 如何工作", "How Moqi works")
    /**
     * consentGuideClose, findClose and the various Save and Cancel entries repeat the same words
     * under different keys; editing one leaves the others unchanged.
     */
    val consentGuideClose = LocalizedText("关闭", "Close")

    // ---- Settings groups: account, appearance, language, summaries -------------------------

    val settingsAccountHeader = LocalizedText("账户", "Account")
    /**
     * Top-level Settings group headers.
     */
    val settingsAppearanceHeader = LocalizedText("外观", "Appearance")
    val settingsLanguageHeader = LocalizedText("语言", "Language")
    val settingsMeetingsHeader = LocalizedText("会议", "Meetings")
    val settingsSummariesHeader = LocalizedText("总结", "Summaries")
    val settingsPrivacyHeader = LocalizedText("隐私", "Privacy")

    /** Separate pickers for the app language and the summary language. */
    val settingsAppLanguage = LocalizedText("界面语言", "App language")
    /**
     * The summary language is chosen apart from the app language; settingsSummaryLanguageFollowApp
     * is its option that tracks the app language.
     */
    val settingsSummaryLanguage = LocalizedText("总结语言", "Summary language")

    /** The summary-language option that follows the app language. */
    val settingsSummaryLanguageFollowApp = LocalizedText("跟界面语言一致", "Same as app language")

    /**
     * Both notes say the default applies unless a different choice is made for a single summary.
     */
    val settingsSummaryLanguageNote = LocalizedText(
        "总结默认用这种语言写；每份总结也可以单独换一种。",
        "Summaries are written in this language unless you choose another one for a summary.",
    )

    /** The default summary format. */
    val settingsSummaryFormat = LocalizedText("默认总结格式", "Default summary format")
    val settingsSummaryFormatNote = LocalizedText(
        "总结会议时默认用这种格式；每份总结也可以单独换一种。",
        "Used when you summarize a meeting. You can choose a different format for each summary.",
    )

    /** The five summary formats. */
    val summaryFormatEmail = LocalizedText("起草邮件", "Draft an email")
    /**
     * These are the five formats named in the comment above; adding a format means a new entry
     * here and in `all`.
     */
    val summaryFormatShort = LocalizedText("简短总结", "Short summary")
    val summaryFormatDetailed = LocalizedText("详细总结", "Detailed summary")
    val summaryFormatChecklist = LocalizedText("清单", "Checklist")
    val summaryFormatMap = LocalizedText("思维导图", "Mind map")

    /**
     * Pickers for a single summary, which override the defaults set in Settings.
     */
    val summarySummarizeAs = LocalizedText("总结成", "Summarize as")
    val summaryLanguage = LocalizedText("语言", "Language")

    /**
     * Generate and Regenerate have matching progress texts, summaryGenerating and
     * summaryRegenerating.
     */
    val summaryGenerate = LocalizedText("生成总结", "Generate summary")
    val summaryRegenerate = LocalizedText("重新生成", "Regenerate")
    val summaryGenerating = LocalizedText("正在生成总结…", "Generating summary…")

    /**
     * Tells the user the current summary stays until the new one is ready; the code that keeps it
     * visible is not part of this object.
     */
    val summaryRegenerating = LocalizedText(
        "正在重新生成 —— 新的完成之前，这份总结会一直留着。",
        "Regenerating — the current summary stays until the new one is ready.",
    )

    /** No summary exists yet. */
    val summaryNone = LocalizedText(
        "还没有总结。选好格式和语言，然后生成。",
        "No summary yet. Choose a format and a language, then generate one.",
    )

    val summaryHeader = LocalizedText("总结", "Summary")

    /**
     * Transcript is 字幕 in Chinese, both here and in the transcript-editing strings below, so keep
     * that term consistent when editing either.
     */
    val summaryTranscriptHeader = LocalizedText("字幕", "Transcript")

    /**
     * Copy, Copied and Couldn't copy cover the outcomes of a copy; summaryCopyAccessibility is the
     * spoken name of the same button.
     */
    val summaryCopy = LocalizedText("复制", "Copy")
    val summaryCopied = LocalizedText("已复制", "Copied")

    val summaryCopyFailed = LocalizedText("没能复制，请再试一次", "Couldn’t copy — try again")
    val summaryCopyAccessibility = LocalizedText("复制总结", "Copy summary")

    /** Archive rows and entries. */
    val archiveUntitled = LocalizedText("未命名会议", "Untitled meeting")
    /**
     * Shown while a title is pending; archiveUntitled is the text used when there is no title.
     */
    val archiveGeneratingTitle = LocalizedText("正在生成标题…", "Generating a title…")
    /**
     * Fills {minutes}: minutes=42 gives 42 min or 42 分钟. Like archiveLineCount, the English has
     * one fixed form for every number.
     */
    val archiveDurationMinutes = LocalizedText("{minutes} 分钟", "{minutes} min")
    val archiveLineCount = LocalizedText("{count} 句", "{count} lines")

    val archiveNotSummarized = LocalizedText("还没有总结", "Not summarized yet")

    /** "Start a meeting" dialog. */
    val startMeetingTitle = LocalizedText("开始一场会议", "Start a meeting")
    /**
     * Two audio sources: a meeting app, whose detail names common meeting apps or a browser, and
     * speakerphone, where one mic picks up both sides.
     */
    val startMeetingAudioSource = LocalizedText("声音来源", "Audio source")
    val startMeetingSourceApp = LocalizedText("会议应用", "Meeting app")
    val startMeetingSourceAppDetail = LocalizedText("Zoom、Teams 或浏览器", "Zoom, Teams or a browser")
    val startMeetingSourceSpeaker = LocalizedText("免提", "Speakerphone")
    val startMeetingSourceSpeakerDetail = LocalizedText("一个麦克风收录双方的声音", "One mic picks up both sides")

    /**
     * Heading, prompt and refresh action for choosing which app to capture audio from.
     */
    val startMeetingCaptureFrom = LocalizedText("从哪个应用采集声音", "Capture audio from")
    val startMeetingCaptureChoose = LocalizedText("选择应用", "Choose an app")
    val startMeetingCaptureRefresh = LocalizedText("刷新列表", "Refresh list")

    /**
     * The headings of both materials and translation mark them as optional.
     */
    val startMeetingMaterials = LocalizedText("会议资料（可选）", "Meeting materials (optional)")
    val startMeetingTranslation = LocalizedText("翻译（可选）", "Translation (optional)")
    val startMeetingTranslationHint = LocalizedText("在对方说的话下面显示译文。", "Show a translation under what the other side says.")
    val startMeetingTheySpeak = LocalizedText("对方说的语言", "They speak")
    val startMeetingTranslateInto = LocalizedText("翻译成", "Translate into")
    /**
     * The hint says no translation appears until the other side's language is chosen; choosing
     * only the translate-into language is not enough.
     */
    val startMeetingChooseTheirLanguage = LocalizedText("选择对方说的语言后才会显示译文。", "Choose the language they speak to see a translation.")
    val startMeetingStart = LocalizedText("开始会议", "Start meeting")

    /**
     * settingsAccentColour uses the spelling colour in both its key and its English text, so
     * searches for the other spelling will not find it.
     */
    val startMeetingSelected = LocalizedText("已选择", "Selected")
    val settingsAccentColour = LocalizedText("强调色", "Accent colour")
    val settingsAccentColourNote = LocalizedText(
        "用于按钮、选中项和导航。",
        "Used for buttons, selected items and navigation.",
    )

    /** Transcript show/hide toggle. */
    val summaryShowTranscript = LocalizedText("显示字幕", "Show transcript")
    val summaryHideTranscript = LocalizedText("隐藏字幕", "Hide transcript")

    /** Delete-meeting flow with one confirmation. */
    val archiveDelete = LocalizedText("删除会议", "Delete meeting")
    /**
     * Confirmation copy for deleting a whole meeting; the body warns that the removal cannot be
     * undone from within the app.
     */
    val archiveDeleteConfirmTitle = LocalizedText("删除这场会议？", "Delete this meeting?")
    val archiveDeleteConfirmBody = LocalizedText(
        "这场会议的字幕和总结会从这台设备上删除，在 Moqi 里无法撤销。",
        "The transcript and summary are removed from this device. You cannot undo this from Moqi.",
    )
    val archiveDeleteConfirmAction = LocalizedText("删除", "Delete")

    /** A failed deletion; the meeting is still there. */
    val archiveDeleteFailed = LocalizedText(
        "没能删除这场会议 —— 它可能正被别的程序占用。",
        "Couldn't delete this meeting — it may be open in another app.",
    )
    /**
     * Cancel for the delete dialog. In `all` it appears after the transcript entries, together
     * with archiveDeleteFailed, so the map's order differs from the declaration order here.
     */
    val archiveDeleteCancel = LocalizedText("取消", "Cancel")

    /** Rename a meeting. */
    val archiveRename = LocalizedText("重命名会议", "Rename meeting")
    /**
     * Field label and save action for the rename dialog.
     */
    val archiveName = LocalizedText("会议名称", "Meeting name")
    val archiveRenameSave = LocalizedText("保存", "Save")

    val archiveRenameFailed = LocalizedText(
        "无法重命名这场会议，请重试。",
        "Could not rename this meeting. Try again.",
    )

    /** Delete a single summary, named apart from [archiveDelete]. */
    val summaryVersionDelete = LocalizedText("删除这一份总结", "Delete this summary")
    /**
     * Confirmation for deleting one summary; unlike archiveDeleteConfirmBody, its body stresses
     * that the other summaries and the transcript are kept.
     */
    val summaryVersionDeleteConfirmTitle = LocalizedText("删除这一份总结？", "Delete this summary?")
    val summaryVersionDeleteConfirmBody = LocalizedText(
        "只删这一份，这场会的其他总结和字幕都不动。",
        "Only this summary is deleted. The meeting's other summaries and its transcript stay.",
    )
    /**
     * Fills {n}: n=3 gives 3 份总结 or 3 summaries.
     */
    val summaryVersionCount = LocalizedText("{n} 份总结", "{n} summaries")
    val summaryVersionDeleteFailed = LocalizedText(
        "没能删除这一份总结 —— 它可能正被别的程序占用，或者已经不在了。",
        "Couldn't delete this summary — it may be open in another app, or already gone.",
    )

    /** Transcript editing. */
    val transcriptEdit = LocalizedText("编辑字幕", "Edit transcript")

    /**
     * Edit-mode actions; Keep this line reads as the undo of Delete this line, letting a line be
     * marked and unmarked before saving.
     */
    val transcriptEditSave = LocalizedText("保存", "Save")
    val transcriptEditCancel = LocalizedText("取消", "Cancel")
    val transcriptEditDeleteLine = LocalizedText("删除这一行", "Delete this line")
    val transcriptEditKeepLine = LocalizedText("恢复这一行", "Keep this line")
    /**
     * Help text with the rules shown to the user: a new summary uses the edited transcript, and
     * existing summaries stay unchanged.
     */
    val transcriptEditHelp = LocalizedText(
        "识别错的字直接改，不需要的行点删除。保存之后，重新总结会按改过的字幕生成；已有的总结不会跟着变。",
        "Fix recognition errors in place and delete lines you don't need. After you save, a new summary uses the edited transcript; existing summaries stay as they are.",
    )

    /** A save that conflicts with a change made elsewhere. */
    val transcriptEditConflict = LocalizedText(
        "这场会的字幕刚在别处被改过。关掉再打开，然后重新改。",
        "This transcript was just changed elsewhere. Close it, open it again, then redo your edits.",
    )

    /** A save that failed. */
    val transcriptEditFailed = LocalizedText(
        "没能保存字幕 —— 文件可能正被别的程序占用，或者归档文件夹暂时不可用。",
        "Couldn't save the transcript — the file may be open in another app, or the archive folder may be unavailable.",
    )

    /** Shown after a successful save. */
    val transcriptEditedHint = LocalizedText(
        "字幕改过了 —— 重新总结会按改过的字幕生成。",
        "Transcript edited — a new summary will use the edited text.",
    )

    /** Keeping, restoring and discarding the original transcript. */
    val transcriptOriginalKept = LocalizedText(
        "改之前的字幕另存了一份。",
        "A copy of the transcript from before your edits is kept.",
    )
    /**
     * Restore and discard each have an action, a confirm title, a confirm body and a failure text,
     * declared in that order.
     */
    val transcriptRestoreOriginal = LocalizedText(
        "恢复原始字幕",
        "Restore original transcript",
    )
    val transcriptRestoreConfirmTitle = LocalizedText(
        "恢复原始字幕？",
        "Restore the original transcript?",
    )
    /**
     * Warns that restoring also drops unsaved edits, not only the saved ones.
     */
    val transcriptRestoreConfirmBody = LocalizedText(
        "改过和删掉的行都会回到识别出来的样子，还没保存的改动也会丢掉。",
        "Every edited or deleted line goes back to what was recognized, and unsaved changes are discarded.",
    )
    val transcriptRestoreFailed = LocalizedText(
        "没能恢复原始字幕 —— 另存的那一份可能读不出来了。",
        "Couldn't restore the original transcript — the saved copy may be unreadable.",
    )
    val transcriptDiscardOriginal = LocalizedText(
        "删除原始字幕副本",
        "Delete original copy",
    )
    val transcriptDiscardConfirmTitle = LocalizedText(
        "删除原始字幕副本？",
        "Delete the original copy?",
    )
    /**
     * Says that discarding the copy makes restore impossible and leaves earlier summaries and
     * prompt cards as they are, and tells the user to delete those separately.
     */
    val transcriptDiscardConfirmBody = LocalizedText(
        "删了就不能再恢复原始字幕。之前生成的总结、提示卡里如果引用过删掉的内容，还会留着 —— 需要的话单独删掉那几份总结。",
        "You won't be able to restore the original transcript. Summaries and prompt cards made earlier may still quote what you deleted — delete those summaries separately if needed.",
    )
    val transcriptDiscardFailed = LocalizedText(
        "没能删除原始字幕副本 —— 它可能正被别的程序占用。",
        "Couldn't delete the original copy — it may be open in another app.",
    )

    /** The prompt-card toggle and its off-state hint. */
    val cardsToggle = LocalizedText("提示卡", "Prompt cards")
    /**
     * Off-state hint saying no prompt-card requests reach the model while the toggle is off.
     */
    val cardsOffHint = LocalizedText(
        "提示卡已关闭。打开之前不会为提示卡向模型发送任何内容。",
        "Prompt cards are off. No prompt-card requests go to the model until you turn them back on.",
    )
    /**
     * Turn off reads 关闭 in Chinese, like the Close labels, but it is kept as its own key so either
     * can change alone.
     */
    val cardsTurnOn = LocalizedText("打开", "Turn on")
    val cardsTurnOff = LocalizedText("关闭", "Turn off")

    /** Every string in this object, keyed by its property name, in a fixed order. */
    val all: Map<String, LocalizedText> = linkedMapOf(
        "wordmark" to wordmark,
        "stepProgress" to stepProgress,
        "actionContinue" to actionContinue,
        "actionBack" to actionBack,
        "actionSkip" to actionSkip,
        "actionNotNow" to actionNotNow,
        "languageLabel" to languageLabel,
        "languageNameZh" to languageNameZh,
        "languageNameEn" to languageNameEn,
        "consentGiven" to consentGiven,
        "consentChangeLater" to consentChangeLater,
        "privacyLine" to privacyLine,
        "callTypesBody" to callTypesBody,
        "callTypesDefaultBadge" to callTypesDefaultBadge,
        "callTypesSetDefault" to callTypesSetDefault,
        "callTypesNeedOne" to callTypesNeedOne,
        "mainUseTitle" to mainUseTitle,
        "mainUseBody" to mainUseBody,
        "mainUseSales" to mainUseSales,
        "mainUseSupport" to mainUseSupport,
        "mainUseMeetings" to mainUseMeetings,
        "mainUseInterviewCandidate" to mainUseInterviewCandidate,
        "mainUseInterviewer" to mainUseInterviewer,
        "mainUseOther" to mainUseOther,
        "permissionsTitle" to permissionsTitle,
        "permissionsBody" to permissionsBody,
        "permMicrophone" to permMicrophone,
        "permMicrophoneReason" to permMicrophoneReason,
        "permSystemAudio" to permSystemAudio,
        "permSystemAudioReason" to permSystemAudioReason,
        "permAllow" to permAllow,
        "permOpenSettings" to permOpenSettings,
        "permAllowed" to permAllowed,
        "permNotAllowed" to permNotAllowed,
        "permRestartLine" to permRestartLine,
        "permRestart" to permRestart,
        "permCheckAgain" to permCheckAgain,
        "materialsTitle" to materialsTitle,
        "materialsBody" to materialsBody,
        "materialsNone" to materialsNone,
        "materialsAdded" to materialsAdded,
        "materialsAdd" to materialsAdd,
        "materialsEdit" to materialsEdit,
        "sendsTranscript" to sendsTranscript,
        "sendsMaterialsInterview" to sendsMaterialsInterview,
        "sendsMaterialsRecruiting" to sendsMaterialsRecruiting,
        "sendsMaterialsSales" to sendsMaterialsSales,
        "sendsMaterialsSupport" to sendsMaterialsSupport,
        "sendsMaterialsGeneral" to sendsMaterialsGeneral,
        "sendsNoMaterials" to sendsNoMaterials,
        "doneTitle" to doneTitle,
        "doneBody" to doneBody,
        "doneGoHome" to doneGoHome,
        "languageSaveFailed" to languageSaveFailed,
        "settingsRunSetupAgain" to settingsRunSetupAgain,
        "settingsCallTypesHeader" to settingsCallTypesHeader,
        "settingsMainUse" to settingsMainUse,
        "settingsMainUseNotSet" to settingsMainUseNotSet,
        "settingsPermissionsHeader" to settingsPermissionsHeader,
        "settingsManagementHeader" to settingsManagementHeader,
        "settingsConsentHeader" to settingsConsentHeader,
        "settingsWithdrawConsent" to settingsWithdrawConsent,
        "settingsWithdrawConsentNote" to settingsWithdrawConsentNote,
        "premeetingCannotHear" to premeetingCannotHear,
        "premeetingReviewPermissions" to premeetingReviewPermissions,
        "homeSubtitle" to homeSubtitle,
        "homeRecentActivity" to homeRecentActivity,
        "homeRecentEmptyTitle" to homeRecentEmptyTitle,
        "homeRecentEmptyBody" to homeRecentEmptyBody,
        "homeSummarized" to homeSummarized,
        "navArchive" to navArchive,
        "navNewActivity" to navNewActivity,
        "navOpenMenu" to navOpenMenu,
        "navCloseMenu" to navCloseMenu,
        "findLabel" to findLabel,
        "findPlaceholder" to findPlaceholder,
        "findClose" to findClose,
        "findIdle" to findIdle,
        "findNoMatch" to findNoMatch,
        "findGroupMeetings" to findGroupMeetings,
        "findGroupGoTo" to findGroupGoTo,
        "findFooterCounts" to findFooterCounts,
        "findNewActivityOfType" to findNewActivityOfType,
        "findPathSettings" to findPathSettings,
        "navHome" to navHome,
        "navSettings" to navSettings,
        "orgPolicyNone" to orgPolicyNone,
        "orgAllowedCallTypes" to orgAllowedCallTypes,
        "orgSummaryExport" to orgSummaryExport,
        "orgFollowUpEmail" to orgFollowUpEmail,
        "orgFollowUpTemplates" to orgFollowUpTemplates,
        "orgArchiveRetention" to orgArchiveRetention,
        "orgRetentionDays" to orgRetentionDays,
        "orgRetentionNoLimit" to orgRetentionNoLimit,
        "orgScreenSharePrivacy" to orgScreenSharePrivacy,
        "orgAllowed" to orgAllowed,
        "orgNotAllowed" to orgNotAllowed,
        "consentGuideLink" to consentGuideLink,
        "consentGuideTitle" to consentGuideTitle,
        "consentGuideClose" to consentGuideClose,
        "settingsAccountHeader" to settingsAccountHeader,
        "settingsAppearanceHeader" to settingsAppearanceHeader,
        "settingsLanguageHeader" to settingsLanguageHeader,
        "settingsMeetingsHeader" to settingsMeetingsHeader,
        "settingsSummariesHeader" to settingsSummariesHeader,
        "settingsPrivacyHeader" to settingsPrivacyHeader,
        "settingsAppLanguage" to settingsAppLanguage,
        "settingsSummaryLanguage" to settingsSummaryLanguage,
        "settingsSummaryLanguageFollowApp" to settingsSummaryLanguageFollowApp,
        "settingsSummaryLanguageNote" to settingsSummaryLanguageNote,
        "settingsSummaryFormat" to settingsSummaryFormat,
        "settingsSummaryFormatNote" to settingsSummaryFormatNote,
        "summaryFormatEmail" to summaryFormatEmail,
        "summaryFormatShort" to summaryFormatShort,
        "summaryFormatDetailed" to summaryFormatDetailed,
        "summaryFormatChecklist" to summaryFormatChecklist,
        "summaryFormatMap" to summaryFormatMap,
        "summarySummarizeAs" to summarySummarizeAs,
        "summaryLanguage" to summaryLanguage,
        "summaryGenerate" to summaryGenerate,
        "summaryRegenerate" to summaryRegenerate,
        "summaryGenerating" to summaryGenerating,
        "summaryRegenerating" to summaryRegenerating,
        "summaryNone" to summaryNone,
        "summaryHeader" to summaryHeader,
        "summaryTranscriptHeader" to summaryTranscriptHeader,
        "summaryCopy" to summaryCopy,
        "summaryCopied" to summaryCopied,
        "summaryCopyFailed" to summaryCopyFailed,
        "summaryCopyAccessibility" to summaryCopyAccessibility,
        "archiveUntitled" to archiveUntitled,
        "archiveGeneratingTitle" to archiveGeneratingTitle,
        "archiveDurationMinutes" to archiveDurationMinutes,
        "archiveLineCount" to archiveLineCount,
        "archiveNotSummarized" to archiveNotSummarized,
        "startMeetingTitle" to startMeetingTitle,
        "startMeetingAudioSource" to startMeetingAudioSource,
        "startMeetingSourceApp" to startMeetingSourceApp,
        "startMeetingSourceAppDetail" to startMeetingSourceAppDetail,
        "startMeetingSourceSpeaker" to startMeetingSourceSpeaker,
        "startMeetingSourceSpeakerDetail" to startMeetingSourceSpeakerDetail,
        "startMeetingCaptureFrom" to startMeetingCaptureFrom,
        "startMeetingCaptureChoose" to startMeetingCaptureChoose,
        "startMeetingCaptureRefresh" to startMeetingCaptureRefresh,
        "startMeetingMaterials" to startMeetingMaterials,
        "startMeetingTranslation" to startMeetingTranslation,
        "startMeetingTranslationHint" to startMeetingTranslationHint,
        "startMeetingTheySpeak" to startMeetingTheySpeak,
        "startMeetingTranslateInto" to startMeetingTranslateInto,
        "startMeetingChooseTheirLanguage" to startMeetingChooseTheirLanguage,
        "startMeetingStart" to startMeetingStart,
        "startMeetingSelected" to startMeetingSelected,
        "settingsAccentColour" to settingsAccentColour,
        "settingsAccentColourNote" to settingsAccentColourNote,
        "summaryShowTranscript" to summaryShowTranscript,
        "summaryHideTranscript" to summaryHideTranscript,
        "archiveDelete" to archiveDelete,
        "archiveDeleteConfirmTitle" to archiveDeleteConfirmTitle,
        "archiveDeleteConfirmBody" to archiveDeleteConfirmBody,
        "archiveDeleteConfirmAction" to archiveDeleteConfirmAction,
        "archiveRename" to archiveRename,
        "archiveName" to archiveName,
        "archiveRenameSave" to archiveRenameSave,
        "archiveRenameFailed" to archiveRenameFailed,
        "summaryVersionDelete" to summaryVersionDelete,
        "summaryVersionDeleteConfirmTitle" to summaryVersionDeleteConfirmTitle,
        "summaryVersionDeleteConfirmBody" to summaryVersionDeleteConfirmBody,
        "summaryVersionCount" to summaryVersionCount,
        "summaryVersionDeleteFailed" to summaryVersionDeleteFailed,
        "transcriptEdit" to transcriptEdit,
        "transcriptEditSave" to transcriptEditSave,
        "transcriptEditCancel" to transcriptEditCancel,
        "transcriptEditDeleteLine" to transcriptEditDeleteLine,
        "transcriptEditKeepLine" to transcriptEditKeepLine,
        "transcriptEditHelp" to transcriptEditHelp,
        "transcriptEditConflict" to transcriptEditConflict,
        "transcriptEditFailed" to transcriptEditFailed,
        "transcriptEditedHint" to transcriptEditedHint,
        "transcriptOriginalKept" to transcriptOriginalKept,
        "transcriptRestoreOriginal" to transcriptRestoreOriginal,
        "transcriptRestoreConfirmTitle" to transcriptRestoreConfirmTitle,
        "transcriptRestoreConfirmBody" to transcriptRestoreConfirmBody,
        "transcriptRestoreFailed" to transcriptRestoreFailed,
        "transcriptDiscardOriginal" to transcriptDiscardOriginal,
        "transcriptDiscardConfirmTitle" to transcriptDiscardConfirmTitle,
        "transcriptDiscardConfirmBody" to transcriptDiscardConfirmBody,
        "transcriptDiscardFailed" to transcriptDiscardFailed,
        "archiveDeleteCancel" to archiveDeleteCancel,
        "archiveDeleteFailed" to archiveDeleteFailed,
        "cardsToggle" to cardsToggle,
        "cardsOffHint" to cardsOffHint,
        "cardsTurnOn" to cardsTurnOn,
        "cardsTurnOff" to cardsTurnOff,
    )

    /** Substitute `{key}` tokens from [values]. Tokens without a value are left as they are. */
    public fun fill(template: String, values: Map<String, String>): String {
        // Starts from the template and rewrites it once per map entry, so an empty map returns the
        // template unchanged.
        var s = template
        // Each pass replaces every occurrence of that key's {token}, in the map's iteration order,
        // on the text already substituted. For example, Step {n} of {total} with n=2 and total=6
        // gives Step 2 of 6. Later passes see earlier output, so if a value itself contains
        // another key's token, that token is replaced when its key's turn comes.
        for ((key, value) in values) s = s.replace("{$key}", value)
        // A token with no entry stays as literal text: stepProgress filled with only n=2 returns
        // Step 2 of {total}.
        return s
    }
}
