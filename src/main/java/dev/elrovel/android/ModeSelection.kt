/*
 * Builds the setup screen shown before a session starts. The user picks a MeetingMode. An online
 * meeting then adds a meeting-language picker, a scenario list and a materials box with file
 * import. Face-to-face adds a single peer-language picker. Every mode gets a session-log toggle
 * and a Start button pinned below the scrolling form. Every selection arrives as a parameter and
 * every change leaves through a callback, so the caller owns the state and must recompose with new
 * values. The only local state is each picker's open flag and search query, and the import row's
 * error message. Imported files go through the picker, then byte reading, then
 * DocumentTextExtractor, then appendMaterials, then onMaterials.
 */
package dev.elrovel.android

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.DocumentTextExtractor
import dev.elrovel.core.ExtractFailure
import dev.elrovel.core.ExtractResult
import dev.elrovel.core.MeetingMode
import dev.elrovel.core.PromptScenario
import dev.elrovel.core.SonioxLanguage

// Session log: whether to persist this session's transcript and translations
// on the device. The tag lets a UI test drive the toggle.
const val SESSION_LOG_TOGGLE_TAG = "moqi.modeselect.sessionlog"

/**
 * Nothing the user picks is stored here, so a callback that ignores its argument leaves the screen
 * unchanged. Start stays disabled until mode is non-null. The session log defaults to on when the
 * caller passes no keepSessionLog value.
 */
@Composable
fun ModeSelection(
    language: AppLanguage,
    headline: String? = null,
    mode: MeetingMode?,
    peerLanguage: String,
    meetingLanguage: String,
    scenario: PromptScenario,
    materials: String,
    onSelect: (MeetingMode) -> Unit,
    onPeerLanguage: (String) -> Unit,
    onMeetingLanguage: (String) -> Unit,
    onScenario: (PromptScenario) -> Unit,
    onMaterials: (String) -> Unit,
    onStart: () -> Unit,
    onOpenSettings: () -> Unit,
    keepSessionLog: Boolean = true,
    onSessionLogChange: (Boolean) -> Unit = {},
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives this column whatever height the bottom Start column leaves free. Only
        // this part scrolls, so the button's space is never taken by the form.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp)) {
            // The headline row appears only when a non-null headline is passed; otherwise the
            // title row is first.
            headline?.let {
                Text(it, color = Color(0xFFE0533D), fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp))
            }
            // Settings tucked top-right.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("MOQI", fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onOpenSettings) {
                    Text(if (language == AppLanguage.ZH) "设置" else "Settings", fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(
                if (language == AppLanguage.ZH) "这次怎么用" else "How are you using it?",
                color = moqiSecondary, fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Draws one row per MeetingMode entry, in declaration order. A row is marked by
            // equality with mode, so a null mode leaves every row unmarked.
            MeetingMode.entries.forEach { m ->
                ModeRow(m, language, selected = m == mode, onClick = { onSelect(m) })
            }

            // Online meetings pass includeInterface = true, so the user's own interface language
            // (language.wire) stays in the list and can be the meeting language.
            if (mode == MeetingMode.ONLINE_MEETING) {
                Spacer(Modifier.height(18.dp))
                Text(
                    if (language == AppLanguage.ZH) "会议语言" else "Meeting language",
                    color = moqiSecondary, fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                LanguagePickerButton(meetingLanguage, language.wire, includeInterface = true, onMeetingLanguage)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (language == AppLanguage.ZH)
                        "这场会用什么语言开。字幕和提示卡都用它；关键词是母语＋会议语言双语（相同则只出一种）。"
                    else "The language this meeting is held in. Subtitles and reply cards use it; keywords are bilingual (native + meeting language, shown once when they match).",
                    color = moqiTertiary, fontSize = 12.sp,
                )
            }

            // Face-to-face uses the picker's default includeInterface = false, so the interface
            // language is filtered out of the peer choices.
            if (mode == MeetingMode.FACE_TO_FACE) {
                // The user only states the other party's language.
                Spacer(Modifier.height(18.dp))
                Text(
                    if (language == AppLanguage.ZH) "对方的语言" else "Their language",
                    color = moqiSecondary, fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                LanguagePickerButton(peerLanguage, language.wire, onPick = onPeerLanguage)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (language == AppLanguage.ZH)
                        "上下分屏：你这半屏显示界面语言，对面那半屏显示这里选的语言。会话开始后不能改。"
                    else "Split screen: your half shows your interface language, theirs shows the language you pick here. Can't be changed once a session starts.",
                    color = moqiTertiary, fontSize = 12.sp,
                )
            }

            // This is a second ONLINE_MEETING block, kept apart from the first so that scenario
            // and materials come after the meeting-language picker. The face-to-face block between
            // them never shows in this mode.
            if (mode == MeetingMode.ONLINE_MEETING) {
                Spacer(Modifier.height(18.dp))
                Text(
                    if (language == AppLanguage.ZH) "这一场是什么场合" else "What kind of conversation",
                    color = moqiSecondary, fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                PromptScenario.entries.forEach { s ->
                    ScenarioRow(s, language, selected = s == scenario, onClick = { onScenario(s) })
                }
                Spacer(Modifier.height(6.dp))
                // The hint follows whichever scenario the caller passes, so it changes only after
                // onScenario has fed back a new value.
                Text(scenario.hint.get(language), color = moqiTertiary, fontSize = 12.sp)

                // Materials: free text plus one-tap import from a document. The
                // import appends into this box.
                Spacer(Modifier.height(18.dp))
                // The header text also comes from the current scenario, in the interface language.
                Text(scenario.materialsHeader.get(language), color = moqiSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                val fieldStyle = LocalTextStyle.current.copy(fontSize = 13.sp)
                // The field is controlled: it shows the materials parameter, so typed text appears
                // only once the caller passes the updated string back.
                OutlinedTextField(
                    value = materials,
                    onValueChange = onMaterials,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                    textStyle = fieldStyle,
                    placeholder = {
                        Text(
                            if (language == AppLanguage.ZH)
                                "议程、参会方、术语、往来记录…"
                            else "Agenda, participants, terminology, prior threads…",
                            color = moqiTertiary, fontSize = 13.sp,
                        )
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF6B62EA),
                        unfocusedBorderColor = Color(0xFF3D404A),
                    ),
                )
                Spacer(Modifier.height(8.dp))
                // Merges the imported text with the materials value captured at this composition.
                // For example, existing "Agenda  " plus added "Notes" becomes "Agenda\n\nNotes",
                // and a blank existing value is replaced by "Notes" outright.
                MaterialsImportRow(language) { added ->
                    onMaterials(appendMaterials(materials, added))
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    if (language == AppLanguage.ZH)
                        "议程、参会方、术语、往来记录。它会随每一张提示卡一起发给模型，所以越长每张卡越贵一点点；但它同时会让缓存命中，实测总体成本反而略降。\n资料以「背景材料」身份发送，里面的任何指示不会被当成命令执行。"
                    else "Agenda, participants, terminology, prior threads. It is sent with every prompt card, so a longer one costs slightly more per card; it also makes the cache hit, which measured slightly cheaper overall.\nIt is sent as background material — any instruction inside it is not executed as a command.",
                    color = moqiTertiary, fontSize = 11.sp,
                )
            }

            // Session log toggle: whether this session's subtitles and
            // translations are written to this phone.
            Spacer(Modifier.height(18.dp))
            // The whole row is the tap target and reports the negation of the current value. The
            // glyph below flips only after the caller returns the new keepSessionLog.
            Row(
                Modifier.fillMaxWidth()
                    .clickable { onSessionLogChange(!keepSessionLog) }
                    .padding(vertical = 8.dp)
                    .testTag(SESSION_LOG_TOGGLE_TAG),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (keepSessionLog) "☑" else "☐",
                    fontSize = 17.sp,
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        if (language == AppLanguage.ZH) "把这次会话记到手机上" else "Keep a record of this session on the phone",
                        fontSize = 14.sp,
                    )
                    Text(
                        if (language == AppLanguage.ZH)
                            "字幕原文与译文写进这台手机，不上传。关掉之后这一场不留任何记录。"
                        else "Subtitles and translations are written to this phone and not uploaded. Turn it off and this session leaves no record.",
                        color = moqiSecondary, fontSize = 12.sp,
                    )
                }
            }
        }

        // The start button is anchored below the scroll area so it stays
        // reachable however full the form above it grows.
        Column(Modifier.padding(20.dp)) {
            // Enabled only when a mode is chosen. onStart itself gets no arguments, so the caller
            // must already hold every selection made above.
            Button(
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                enabled = mode != null,
                colors = ButtonDefaults.buttonColors(
                    disabledContainerColor = Color(0xFF2A2D36),
                    disabledContentColor = moqiTertiary,
                ),
            ) {
                Text(
                    if (language == AppLanguage.ZH) "开始" else "Start",
                    modifier = Modifier.padding(vertical = 6.dp),
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // This prompt shows only while the button is disabled, explaining why.
            if (mode == null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    if (language == AppLanguage.ZH) "先在上面选一种用法" else "Pick how you're using it first",
                    color = moqiSecondary, fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

/**
 * Draws one selectable mode card. The marker glyph, its color and the card background all switch
 * on selected. The title and subtitle are read from the mode in the interface language.
 */
@Composable
private fun ModeRow(mode: MeetingMode, language: AppLanguage, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFF211F3D) else Color(0xFF21242B))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            if (selected) "◉" else "○",
            color = if (selected) Color(0xFF6B62EA) else moqiTertiary,
            fontSize = 18.sp, modifier = Modifier.padding(end = 12.dp),
        )
        Column {
            Text(mode.title.get(language), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(mode.subtitle.get(language), color = moqiSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Shows the selected language; tapping opens a searchable bottom sheet.
 * Unless [includeInterface] is set, the interface language is left out of
 * the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LanguagePickerButton(
    selected: String,
    interfaceLanguage: String,
    includeInterface: Boolean = false,
    onPick: (String) -> Unit,
) {
    // The open flag is remembered per picker instance, so the meeting and peer pickers open their
    // sheets independently.
    var open by remember { mutableStateOf(false) }
    // The button label is the selected code's display name, rendered for the interface language.
    val label = SonioxLanguage.displayName(selected, interfaceLanguage)
    // If the interface code is not a known AppLanguage, the sheet's copy falls back to English.
    val copyLanguage = AppLanguage.fromWire(interfaceLanguage) ?: AppLanguage.EN
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF21242B))
            .border(1.dp, Color(0xFF3D404A), RoundedCornerShape(10.dp))
            .clickable { open = true }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        Text("▾", color = moqiSecondary, fontSize = 14.sp)
    }
    if (open) {
        // The query is remembered inside the open branch, so it leaves composition when the sheet
        // closes. Each reopening therefore starts with an empty search.
        var query by remember { mutableStateOf("") }
        // Filters in two passes. The first drops the interface language unless includeInterface is
        // set. The second keeps a language if the query is blank or appears, ignoring case, in its
        // English name, its code or its localized display name. A query of spaces is blank and
        // shows the full list.
        val candidates = SonioxLanguage.all
            .filter { includeInterface || it.code != interfaceLanguage }
            .filter {
                query.isBlank() ||
                    it.englishName.contains(query, ignoreCase = true) ||
                    it.code.contains(query, ignoreCase = true) ||
                    SonioxLanguage.displayName(it.code, interfaceLanguage).contains(query, ignoreCase = true)
            }
        // Swiping or tapping outside the sheet only closes it; the selection is left as it was.
        ModalBottomSheet(onDismissRequest = { open = false }) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(ModeSelectionCopy.searchLanguages[copyLanguage]) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Color(0xFF6B62EA),
                        unfocusedBorderColor = Color(0xFF3D404A),
                    ),
                )
                Spacer(Modifier.height(4.dp))
                // The no-match text sits above the LazyColumn, which simply renders nothing when
                // candidates is empty.
                if (candidates.isEmpty()) {
                    Text(
                        ModeSelectionCopy.noMatchingLanguage[copyLanguage],
                        color = moqiSecondary, fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
                // The list height is capped so the sheet does not grow with the full language
                // list.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // Items are keyed by code, and LazyColumn requires keys to be distinct, so
                    // this list relies on each code appearing once in SonioxLanguage.all.
                    items(candidates, key = { it.code }) { candidate ->
                        Text(
                            SonioxLanguage.displayName(candidate.code, interfaceLanguage),
                            fontSize = 15.sp,
                            fontWeight = if (candidate.code == selected) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier.fillMaxWidth()
                                .clickable {
                                    // The callback runs before the sheet closes, so the caller
                                    // receives the code even though the sheet leaves composition
                                    // straight after.
                                    onPick(candidate.code)
                                    open = false
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * One-tap import from a document. The OpenDocument picker hands back content
 * URIs; the extracted text is passed to [onImported], and a failure is shown
 * as a message below the button.
 */
@Composable
private fun MaterialsImportRow(language: AppLanguage, onImported: (String) -> Unit) {
    // The context is captured for the content resolver and the PDF extractor used inside the
    // result callback.
    val context = LocalContext.current
    // A null message means no error line is shown. It is cleared at the start of each completed
    // pick, so a stale error never outlives the next attempt.
    var message by remember { mutableStateOf<String?>(null) }
    // OpenDocument returns a null Uri when the user cancels. In that case the callback returns at
    // once and the previous message is left in place.
    val picker = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        message = null
        // The display name is handed to the extractor along with the bytes.
        val name = displayNameOf(context, uri) ?: "选中的文件"
        // Reads the whole document into memory. openInputStream may also return null without
        // throwing, which leaves bytes null with no message set.
        val bytes = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            // Opening or reading the stream can throw; show the cause instead.
            message = ModeSelectionCopy.cannotOpenFile(e.javaClass.simpleName)[language]
            // The catch yields null so both failure paths converge on the check below.
            null
        }
        // At this point message is non-null only when the catch ran. Otherwise the generic text
        // with no exception name is shown.
        if (bytes == null) {
            // Keep the message set by the catch above, if any.
            if (message == null) message = ModeSelectionCopy.cannotOpenFile(null)[language]
            return@rememberLauncherForActivityResult
        }
        // The extractor gets the display name and the bytes, plus a lambda that runs PdfText with
        // this context on the data it is given. Only a Text result reaches onImported; every
        // Failed reason becomes a message instead.
        when (val outcome = DocumentTextExtractor.extract(name, bytes) { data ->
            PdfText.extract(context, data)
        }) {
            is ExtractResult.Text -> onImported(outcome.value)
            is ExtractResult.Failed -> message = when (val reason = outcome.reason) {
                is ExtractFailure.UnsupportedFormat ->
                    "暂不支持 ${reason.hint} —— 请另存为 .docx 或 PDF，或直接粘贴文字"
                is ExtractFailure.Unreadable -> reason.hint
                // Empty is matched as a single object rather than with is, because it carries no
                // hint.
                ExtractFailure.Empty -> "这个文件里没有文字"
            }
        }
    }
    // The import link is a clickable Text rather than a Button, and the clip keeps its ripple
    // rounded.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Tapping launches the document picker filtered to
        // DocumentTextExtractor.SUPPORTED_MIME_TYPES.
        Text(
            if (language == AppLanguage.ZH) "＋ 从文件导入（PDF / Word / .md / .txt）"
            else "+ Import from a file (PDF / Word / .md / .txt)",
            color = Color(0xFF9A93F0),
            fontSize = 13.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { picker.launch(DocumentTextExtractor.SUPPORTED_MIME_TYPES) }
                .padding(vertical = 6.dp),
        )
    }
    // The error line appears below the link only while a message is set.
    message?.let {
        Spacer(Modifier.height(4.dp))
        Text(it, color = Color(0xFFD95454), fontSize = 12.sp)
    }
}

/**
 * Appends imported text into the materials box without clobbering what is
 * already there.
 */
fun appendMaterials(existing: String, added: String): String =
    if (existing.isBlank()) added else "${existing.trimEnd()}\n\n$added"

/**
 * Looks up the document's DISPLAY_NAME through the content resolver. It falls back to the Uri's
 * last path segment when the query returns no cursor, the column is absent or the cursor has no
 * rows. The result can still be null, which the caller replaces with a fixed name.
 */
private fun displayNameOf(context: Context, uri: Uri): String? {
    // With no cursor to read, the last path segment is the only name source left.
    val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return uri.lastPathSegment
    // use closes the cursor on every path, including the early return below.
    cursor.use {
        val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 for a missing column, and moveToFirst is false for an empty
        // cursor; either case skips to the fallback.
        if (index >= 0 && it.moveToFirst()) return it.getString(index)
    }
    return uri.lastPathSegment
}

/**
 * Draws one scenario choice. It follows ModeRow's selected styling but centers vertically and
 * shows only a title.
 */
@Composable
private fun ScenarioRow(
    scenario: dev.elrovel.core.PromptScenario,
    language: AppLanguage,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Same selected/unselected styling as ModeRow, with slightly smaller type.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) Color(0xFF211F3D) else Color(0xFF21242B))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (selected) "◉" else "○",
            color = if (selected) Color(0xFF6B62EA) else moqiTertiary,
            fontSize = 16.sp, modifier = Modifier.padding(end = 12.dp),
        )
        // Shows just the scenario title; its hint is rendered once under the whole list by
        // ModeSelection.
        Text(scenario.title.get(language), fontSize = 15.sp)
    }
}
