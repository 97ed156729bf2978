/*
 * Editor for one counterpart profile, drawn as a column inside the caller's ColumnScope. Every
 * editable value lives in a MutableState holder that the caller owns. draft holds the profile with
 * its call type, files and sections. The name and notes the user types stay in nameText and
 * notesText until current() combines them with draft. Derived flags such as nameTooLong,
 * materialTooLong and canSave come in already computed. busy disables file removal, import, paste,
 * section edits, Cancel and Delete.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.elrovel.core.AppLanguage
import dev.elrovel.core.CounterpartProfile
import dev.elrovel.core.LocalizedText
import dev.elrovel.core.PeopleEntry
import dev.elrovel.core.PeopleLimits
import dev.elrovel.core.PeopleProfiles
import dev.elrovel.core.PromptScenario

/**
 * saved switches modes. Before saving, the call type can be picked. After saving, it is fixed and
 * the include toggle, sections, save and delete appear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.PeopleEditorSheet(isNew: Boolean, language: AppLanguage, offered: List<PromptScenario>, nameTooLong: Boolean, materialLength: Int, materialTooLong: Boolean, saved: MutableState<Boolean>, nameText: MutableState<String>, draft: MutableState<CounterpartProfile>, busy: MutableState<Boolean>, notesText: MutableState<String>, message: MutableState<LocalizedText?>, messageIsError: MutableState<Boolean>, clipboard: ClipboardManager, setup: PeopleSetup, onDone: (PeopleEntry?) -> Unit, canSave: Boolean, pasting: MutableState<Boolean>, include: MutableState<Boolean>, editingKey: MutableState<String?>, confirmingDelete: MutableState<Boolean>) {
    // The whole form scrolls as one column and is padded for the keyboard, so the lower fields and
    // buttons stay reachable while typing. UI tests find nodes by the test tags.
    Column(Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).testTag("moqi.people.editor")) {
        // An unsaved new profile gets the generic title. Otherwise the typed name is the title,
        // with the section title as fallback when the name is blank.
        Text(text = if (isNew && !saved.value) PeopleCopy.newProfile[language] else nameText.value.takeIf { it.isNotBlank() } ?: PeopleCopy.sectionTitle[language], style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(12.dp))
        Text(PeopleCopy.callType[language], color = moqiSecondary, fontSize = 13.sp)
        // Before the first save, the picker replaces callType in a copy of draft. After the save,
        // the same value is shown as plain text, with no way to change it here.
        if (!saved.value) CallTypePicker(language, draft.value.callType, offered) { value -> draft.value = draft.value.copy(callType = value) } else Text(draft.value.callType.title[language], fontSize = 15.sp, modifier = Modifier.padding(vertical = 6.dp))
        Spacer(Modifier.height(8.dp))
        // Typing updates nameText only, not draft. The name joins the profile through current().
        OutlinedTextField(value = nameText.value, onValueChange = { value -> nameText.value = value }, modifier = Modifier.fillMaxWidth().testTag("moqi.people.name"), label = { Text(PeopleCopy.name[language]) }, placeholder = { Text(PeopleCopy.namePlaceholder[language]) }, singleLine = true)
        // nameTooLong comes from the caller, so this warning follows the caller's rule, not a
        // check made here.
        if (nameTooLong) Text(PeopleCopy.nameTooLong[language], color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        Text(PeopleCopy.material[language], color = moqiSecondary, fontSize = 13.sp)
        // Lists the files held in draft. The loop index is both the position used for removal and
        // part of each row's test tag.
        PeopleProfiles.files(draft.value).forEachIndexed { index, file ->
            Row(Modifier.fillMaxWidth().testTag(PeopleTags.file(index)), verticalAlignment = Alignment.CenterVertically) {
                // Each file shows its name and its character count as PeopleLimits counts it,
                // worded by PeopleCopy.
                Text("${file.fileName} · ${PeopleCopy.characters(PeopleLimits.characters(file.text))[language]}", fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Removal is by list position and is disabled while busy, so it can't overlap an
                // operation in progress.
                TextButton(onClick = { draft.value = PeopleProfiles.withoutFile(draft.value, index) }, enabled = !busy.value) { Text(PeopleCopy.removeFile[language]) }
            }
        }
        // The limit check runs on a candidate built from current(), so text typed in the name and
        // notes fields counts toward the 24,000 total. Only the file is added to draft, and name
        // and notes stay in their own text states.
        PeopleImportRow(language, enabled = !busy.value, onImported = { file ->
            val candidate = PeopleProfiles.withFile(current(draft, nameText, notesText), file)
            if (PeopleProfiles.materialLength(candidate) > 24_000) say(message, messageIsError, PeopleCopy.materialTooLong, true) else {
                draft.value = PeopleProfiles.withFile(draft.value, file)
                // An accepted import also calls say with a null message and the error flag off,
                // replacing any earlier too-long error.
                say(message, messageIsError, null, false)
            }
        })
        // The notes field starts at two lines and grows to six before it scrolls inside itself.
        OutlinedTextField(value = notesText.value, onValueChange = { value -> notesText.value = value }, modifier = Modifier.fillMaxWidth().testTag("moqi.people.notes"), label = { Text(PeopleCopy.notes[language]) }, placeholder = { Text(PeopleCopy.notesPlaceholder[language]) }, maxLines = 6, minLines = 2)
        // Shows materialLength out of 24,000, in the error colour when the caller flags it as too
        // long.
        Text(PeopleCopy.materialTotal(materialLength, 24_000)[language], color = if (materialTooLong) MaterialTheme.colorScheme.error else moqiTertiary, fontSize = 11.sp)
        if (materialTooLong) Text(PeopleCopy.materialTooLong[language], color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        // The explainer follows the chosen call type, so picking another type changes it at once.
        Text(PeopleCopy.explainer(draft.value.callType)[language], color = moqiTertiary, fontSize = 11.sp)
        if (!saved.value) Text(PeopleCopy.notesOnlyExplainer[language], color = moqiTertiary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // FlowRow moves its buttons to a new line when they don't fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Pasted text passes two limits. The import policy caps the paste alone at 24,000,
            // then the combined material is checked like an imported file. A rejection leaves
            // draft unchanged and shows the error, and success clears any earlier message.
            CounterpartMaterialPasteButton(language, clipboard, !busy.value, pasting) { rawText ->
                when (val result = PeopleImportPolicy.import(rawText, maxLength = 24_000)) {
                    is PeopleImportResult.Rejected -> say(message, messageIsError, result.problem.copy(), true)
                    is PeopleImportResult.Accepted -> {
                        val candidate = PeopleProfiles.withFile(current(draft, nameText, notesText), result.file)
                        if (PeopleProfiles.materialLength(candidate) > 24_000) say(message, messageIsError, PeopleCopy.materialTooLong, true) else {
                            draft.value = PeopleProfiles.withFile(draft.value, result.file)
                            say(message, messageIsError, null, false)
                        }
                    }
                }
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 6.dp))
        // The message, if any, is shown in the error colour or the secondary colour depending on
        // messageIsError. It is rendered in the current language each time the sheet draws.
        message.value?.let { Text(it[language], color = if (messageIsError.value) MaterialTheme.colorScheme.error else moqiSecondary, fontSize = 12.sp, modifier = Modifier.testTag("moqi.people.status")) }
        // Everything from here on only appears once the profile has been saved.
        if (saved.value) {
            Spacer(Modifier.height(10.dp))
            // The toggle only changes include. On Save that value goes to persist and into the
            // PeopleEntry.
            IncludeInCardsRow(language, isOn = include.value, testTag = "moqi.people.editor.include", onChange = { value -> include.value = value })
            Spacer(Modifier.height(10.dp))
            Text(PeopleCopy.sections[language], style = MaterialTheme.typography.titleMedium)
            Text(PeopleCopy.sectionsHint[language], color = moqiTertiary, fontSize = 11.sp)
            // The editable sections depend on the call type, which can no longer change at this
            // point.
            PeopleProfiles.editableKeys(draft.value.callType).forEach { key ->
                androidx.compose.runtime.key(key.key) {
                    // slot is read from draft on each composition, so a confirmed or reverted
                    // value shows at once.
                    val slot = PeopleProfiles.slot(draft.value, key.key)
                    // editingKey holds a single key, so at most one section is open at a time.
                    // Confirming writes the value and closes that section.
                    SectionRow(language, key, slot, isEditing = editingKey.value == key.key, enabled = !busy.value, onEdit = {
                        editingKey.value = key.key }, onRevert = {
                        draft.value = PeopleProfiles.reverted(draft.value, key.key) }, onMine = { value -> draft.value = PeopleProfiles.withMine(draft.value, key.key, value); editingKey.value = null }, onCancel = {
                        editingKey.value = null })
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Passing null tells the caller no entry was saved.
                TextButton(onClick = { onDone(null) }, enabled = !busy.value) { Text(PeopleCopy.cancel[language]) }
                // The spacer takes the free width and pushes Save to the far end of the row.
                Spacer(Modifier.weight(1f))
                // Save stays disabled while any section is open, so an unconfirmed section edit
                // can't be saved or lost. onDone runs only if persist returns true, and the entry
                // is rebuilt from the state at that moment.
                Button(onClick = { if (persist(setup, include, draft, saved, message, messageIsError, current(draft, nameText, notesText))) onDone(PeopleEntry(current(draft, nameText, notesText), include.value)) }, modifier = Modifier.testTag("moqi.people.save"), enabled = canSave && editingKey.value == null) { Text(PeopleCopy.save[language]) }
            }
            // This only opens the confirmation and deletes nothing itself.
            TextButton(onClick = { confirmingDelete.value = true }, modifier = Modifier.testTag("moqi.people.delete"), enabled = !busy.value) { Text(PeopleCopy.delete[language]) }
        }
        // Leaves a gap below the last button at the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }
}
