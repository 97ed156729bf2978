/*
 * Holds the bilingual user-facing text for the counterpart-profile feature as LocalizedText pairs,
 * with Chinese always first and English second. It covers the attach picker, the library list, the
 * editor, section editing and the delete dialog. Most entries are fixed values built once when the
 * object is first used. A few functions build text from a count, a call type, a source string or a
 * failure reason, and every number they print goes through grouped so it reads the same on any
 * device. Both when-functions are expressions over enums without an else, so a new enum constant
 * will not compile until a branch is added here.
 */
package dev.elrovel.android

import dev.elrovel.core.CounterpartAnalyst
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.PeopleAnalysis
import dev.elrovel.core.PeopleLimits
import dev.elrovel.core.PromptScenario

import java.util.Locale

/** User-facing copy for the people library, in Chinese and English. */
internal object PeopleCopy {

    /**
     * Heading for the whole people area, used in both the attach picker and the library.
     */
    val sectionTitle = LocalizedText("对方档案", "People")

    // --- Attaching a profile to the live call ---------------------------------

    val noProfile = LocalizedText("不使用对方档案", "No profile")

    /**
     * Paired with noProfile, and unlike attachedHint it makes no promise about what prompt cards
     * carry.
     */
    val noProfileHint = LocalizedText(
        "这一场不带任何对方档案。",
        "This call uses no profile of the other side.",
    )
    /**
     * States that cards carry sections only, which matches what notesOnlyExplainer, explainer and
     * sectionsHint say about documents.
     */
    val attachedHint = LocalizedText(
        "提示卡只带这份档案的各段内容，不带原始文档。",
        "Prompt cards carry this profile's sections only, never the documents.",
    )

    val includeInCards = LocalizedText("随提示卡发送", "Include in cards")
    val newProfile = LocalizedText("新建对方档案", "New profile")
    val edit = LocalizedText("编辑", "Edit")
    val allPeople = LocalizedText("全部对方档案", "All people")

    /**
     * Points the user to the noProfile choice, so the wording of both should stay in step.
     */
    val storageError = LocalizedText(
        "读不出本机的对方档案。文件保持原样、不会被覆盖；这一场可以不用档案。",
        "Couldn't read the saved people. The file is left as it is and won't be overwritten; you can continue with No profile.",
    )

    // --- The library -----------------------------------------------------------

    val search = LocalizedText("搜索对方档案", "Search people")
    /**
     * Reports a search that found nothing, while emptyLibrary covers a library with no profiles at
     * all.
     */
    val noMatch = LocalizedText("没有匹配的档案", "No matching profiles")

    val emptyLibrary = LocalizedText(
        "还没有对方档案。",
        "No profiles yet.",
    )

    /**
     * analysed and notAnalysed are status badges, shown as a pair.
     */
    val notAnalysed = LocalizedText("未分析", "Not analysed")
    val analysed = LocalizedText("已分析", "Analysed")

    // --- The editor -------------------------------------------------------------

    val callType = LocalizedText("通话类型", "Call type")
    val name = LocalizedText("名称", "Name")

    val namePlaceholder = LocalizedText(
        "公司、人名，或两者",
        "A company, a person, or both",
    )
    /**
     * The limit is read from PeopleLimits when this object is initialised and is not passed
     * through grouped. A limit of 1000 would therefore print as "1000", while the material cap
     * prints with a comma.
     */
    val nameTooLong = LocalizedText(
        "名称最多 ${PeopleLimits.MAX_NAME_CHARACTERS} 个字符。",
        "Use a name of at most ${PeopleLimits.MAX_NAME_CHARACTERS} characters.",
    )

    val material = LocalizedText("关于对方的资料", "What you have about them")
    val notes = LocalizedText("备注（可选）", "Notes (optional)")

    val notesPlaceholder = LocalizedText(
        "粘贴一封邮件，或写下你了解的情况",
        "Paste an email, or write what you know about them",
    )

    /** Source label for material that came from the notes. */
    val notesSourceLabel = LocalizedText("备注", "Notes")
    val removeFile = LocalizedText("移除", "Remove")
    val importFile = LocalizedText("＋ 添加文件（PDF / .docx / .md / .txt）", "+ Add a file (PDF / .docx / .md / .txt)")

    /**
     * The cap is the literal 24000, sent through grouped so both languages show "24,000". The call
     * is written as PeopleCopy.grouped because grouped is private. Functions are ready during
     * object initialisation, so using it inside this val is fine.
     */
    val materialTooLong = LocalizedText(
        "一份档案的资料合计最多 ${PeopleCopy.grouped(24000)} 个字符。" +
            "请删掉一些，或换一份较短的文档；原有资料未更改。",
        "A profile's material is limited to ${PeopleCopy.grouped(24000)} characters in total. " +
            "Remove some, or choose a shorter document; nothing already added was changed.",
    )

    /**
     * Plain text shared by both languages. Nothing in this object checks a file's size; only the
     * wording is set here.
     */
    private const val megabytes = "10 MB"
    val documentTooLarge = LocalizedText(
        "请选择不超过 $megabytes 的文档。原有资料未更改。",
        "Choose a document no larger than $megabytes. Nothing already added was changed.",
    )

    val selectedFile = LocalizedText("选中的文件", "Selected file")

    /**
     * Says that saving without analysis turns the notes into the Summary section, so cards still
     * carry only profile sections.
     */
    val notesOnlyExplainer = LocalizedText(
        "不分析就保存：提示卡只带你的备注（作为「概况」一段），不带文档。",
        "Save without analysing: prompt cards carry only your notes (as the Summary section), never the documents.",
    )

    val analyse = LocalizedText("分析", "Analyse")
    val reanalyse = LocalizedText("重新分析", "Re-analyse")
    val saveWithoutAnalysing = LocalizedText("不分析，直接保存", "Save without analysing")
    val copyPrompt = LocalizedText("复制提示词", "Copy the prompt")
    /**
     * copyPrompt, promptCopied, pasteTitle and importAnswer describe the manual route, where the
     * user runs the prompt on any AI and pastes back JSON. pasteFailure covers the errors of that
     * route.
     */
    val pasteAnswer = LocalizedText("粘贴 AI 的回答", "Paste the answer")

    val promptCopied = LocalizedText(
        "提示词已复制。把它和资料一起发给任意 AI，再把它回的 JSON 粘贴回来。",
        "Prompt copied. Send it with the material to any AI, then paste the JSON it returns here.",
    )

    val pasteTitle = LocalizedText("粘贴 AI 回答的 JSON", "Paste the JSON the AI returned")
    val importAnswer = LocalizedText("导入", "Import")

    val analysing = LocalizedText("正在分析…", "Analysing…")
    val needsName = LocalizedText("先给这份档案起个名字。", "Give this profile a name first.")
    /**
     * Also returned by failure for NO_MATERIAL, so the editor's own check and the analysis result
     * use the same words.
     */
    val needsMaterial = LocalizedText(
        "先添加文件或写点备注，才有东西可分析。",
        "Add a file or some notes first — there is nothing to analyse yet.",
    )

    val save = LocalizedText("保存", "Save")
    val cancel = LocalizedText("取消", "Cancel")

    /**
     * Promises that the stored profile is unchanged after a failed save.
     */
    val saveFailed = LocalizedText(
        "没能保存。已保存的档案没有改动，请再试一次。",
        "Couldn't save. The saved profile is unchanged; please try again.",
    )

    // --- Sections ------------------------------------------------------------------

    val sections = LocalizedText("各段内容", "Sections")

    /**
     * Describes the rule the section badges show: a section marked editedByYou keeps the user's
     * text when the profile is analysed again. revert goes back to the generated text.
     */
    val sectionsHint = LocalizedText(
        "你改过的段以你的为准；重新分析只更新生成的内容，不会覆盖你改过的段。",
        "Your edits win. Analysing again only refreshes the generated text and never overwrites a section you edited.",
    )

    val generated = LocalizedText("生成", "Generated")
    val editedByYou = LocalizedText("你改过", "Edited by you")
    val empty = LocalizedText("空", "Empty")
    val revert = LocalizedText("恢复为生成的内容", "Revert to generated")
    val done = LocalizedText("完成", "Done")
    /**
     * Hint for list-shaped sections edited as plain text, where each line becomes one item.
     */
    val oneItemPerLine = LocalizedText("每行一条", "One item per line")
    val addItem = LocalizedText("＋ 添加一条", "+ Add an item")
    val removeItem = LocalizedText("删除这一条", "Remove this item")

    // --- Item labels in list-shaped sections --------------------------------------

    val question = LocalizedText("对方的问题 / 顾虑", "Their question or concern")
    val answer = LocalizedText("我的回答", "My answer")
    val requirement = LocalizedText("要求", "Requirement")
    val evidence = LocalizedText("证据 / 提示", "Evidence or hint")

    /** The marker for an item the material does not support. */
    val gap = LocalizedText("没有对应的经历（差距）", "Nothing shows it (a gap)")
    /**
     * Short form of the gap marker above, for places where the full sentence does not fit.
     */
    val gapWord = LocalizedText("差距", "gap")

    // --- Delete ---------------------------------------------------------------------

    val delete = LocalizedText("删除对方档案", "Delete profile")
    val deleteTitle = LocalizedText("删除这份对方档案？", "Delete this profile?")

    val deleteBody = LocalizedText(
        "它的资料与各段内容会从这台手机上删除。原始文件不受影响。",
        "Its material and sections are removed from this phone. The original files are not touched.",
    )

    /** Shown when the profile is attached to the current call. */
    val deleteAttached = LocalizedText(
        "它挂在这一场通话上，删除后这一场改为不使用对方档案。",
        "It is attached to this call; after deleting, this call uses no profile.",
    )
    /**
     * Confirm button for deleteTitle. deleteBody always shows, and deleteAttached is added when
     * the profile is on the current call.
     */
    val deleteConfirm = LocalizedText("删除", "Delete")

    /**
     * Gives no reason, only a retry, unlike saveFailed, which also says the stored profile is
     * unchanged.
     */
    val deleteFailed = LocalizedText(
        "没能删除，请再试一次。",
        "Couldn't delete this profile. Please try again.",
    )

    // --- Counts and formatting --------------------------------------------------------

    fun characters(n: Int) = LocalizedText("${grouped(n)} 个字符", "${grouped(n)} characters")

    /** The running total of material characters against the cap. */
    fun materialTotal(n: Int, max: Int) = LocalizedText(
        "共 ${grouped(n)} / ${grouped(max)} 个字符",
        "${grouped(n)} of ${grouped(max)} characters",
    )

    /** A thousands separator, so the cap reads `24,000`. [Locale.US] fixes the separator rather than taking it from
     *  the device. */
    private fun grouped(n: Int) = String.format(Locale.US, "%,d", n)

    /** Explains what Analyse sends, for the given call type. */
    fun explainer(type: PromptScenario) = LocalizedText(
        "点「分析」时，Moqi 把这些资料的文字连同设置里「我的语气」发给模型一次，写成一份「${type.title.zh}」档案。" +
            "文件本身留在这台手机上。提示卡只带档案的各段内容，不带原始文档。",
        "When you tap Analyse, Moqi sends the text of this material, with your answer style from Settings, " +
            "to the model once and writes a \"${type.title.en}\" profile. The files stay on this phone. " +
            "Prompt cards carry the profile's sections, never the documents.",
    )

    /**
     * Takes a plain String rather than LocalizedText, so the source name appears as given in both
     * languages. For example, from("brief.pdf") gives "来自 brief.pdf" and "from brief.pdf", and
     * notesSourceLabel must be resolved to one language before it is passed in. Counts work the
     * same way through grouped: materialTotal(1234, 24000) gives "1,234 of 24,000 characters".
     */
    fun from(source: String) = LocalizedText("来自 $source", "from $source")

    /**
     * Maps each analysis failure to one message. Apart from NO_MATERIAL, which reuses
     * needsMaterial, each call builds a new LocalizedText.
     */
    fun failure(reason: PeopleAnalysis.Failure) = when (reason) {
        PeopleAnalysis.Failure.NO_MATERIAL -> needsMaterial
        // Tells the user the material stays on the phone, so consent can be given again and the
        // profile re-analysed.
        PeopleAnalysis.Failure.CONSENT -> LocalizedText(
            "同意已撤回，不能把资料发去分析。重新同意之后可以再分析；资料还在这台手机上。",
            "Consent has been withdrawn, so the material can't be sent for analysis. It is still on this phone — analyse again after you consent.",
        )
        // The only failure that asks the user to update the app instead of retrying.
        PeopleAnalysis.Failure.ROUTING -> LocalizedText(
            "服务端换了模型，这一版还不认识它 —— 请更新 Moqi。",
            "The server switched models and this version doesn't know the new one — please update Moqi.",
        )
        // TRANSPORT, TRUNCATED and MALFORMED suggest trying again, while REFUSED and EMPTY do not.
        PeopleAnalysis.Failure.TRANSPORT -> LocalizedText("连不上 Moqi 服务端，稍后再试。", "Can't reach Moqi's server — try again in a moment.")
        PeopleAnalysis.Failure.TRUNCATED -> LocalizedText("回答太长被截断了。可以再试一次，或减少一些资料。", "The answer was cut off. Try again, or use less material.")
        PeopleAnalysis.Failure.REFUSED -> LocalizedText("模型拒绝了这份资料。", "The model declined this material.")
        PeopleAnalysis.Failure.MALFORMED -> LocalizedText("回答的格式不对，再试一次。", "The answer wasn't in the expected format — try again.")
        PeopleAnalysis.Failure.EMPTY -> LocalizedText("资料里没有能写进这份档案的内容。", "The material had nothing that fits this profile.")
    }

    /** One line per [CounterpartAnalyst.ParseFailure.Kind]. */
    fun pasteFailure(kind: CounterpartAnalyst.ParseFailure.Kind) = when (kind) {
        // Asks for only the JSON, because a pasted answer often wraps the JSON in other prose.
        CounterpartAnalyst.ParseFailure.Kind.NOT_JSON -> LocalizedText(
            "这段不是 JSON。请只粘贴 AI 回答里的 JSON。",
            "That isn't JSON. Paste only the JSON from the AI's answer.",
        )
        // The text is valid JSON but does not have the expected structure, unlike NOT_JSON.
        CounterpartAnalyst.ParseFailure.Kind.WRONG_SHAPE -> LocalizedText(
            "这段 JSON 的结构不对。",
            "That JSON doesn't have the expected shape.",
        )
        // The structure is accepted but nothing usable is in it, which mirrors the EMPTY analysis
        // failure.
        CounterpartAnalyst.ParseFailure.Kind.EMPTY -> LocalizedText(
            "这段 JSON 里没有可用的内容。",
            "That JSON has nothing to use.",
        )
    }
}
