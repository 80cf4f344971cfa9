/*
 * The Ghi chú sub-screen: the user's notes as NoteItemContent cards, loaded by loadNotes. The add
 * action or a tap on a card fills editingNote, which swaps the list for the editor (title, content,
 * pinned) that saves through saveNote; a note without an id (0) is created.
 */
package com.brareto.lab.ui.manage

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel

/**
 * Loads the notes once on entry and switches between two views through editingNote: null shows the
 * list, and any note shows NoteEditor for that note. The same state drives the title, the back
 * arrow, the system back button and the add action, so closing the editor from any of them means
 * setting it to null. The rows are built by NoteItemContent, which receives editingNote and
 * deleteNote so that a row can open the editor or delete its note.
 */
@Composable
internal fun NotesScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val notes by viewModel.notes.collectAsState()
    val loading by viewModel.notesLoading.collectAsState()
    // Kept as a MutableState object rather than a delegate because it is handed to
    // NoteItemContent; plain remember means an open editor is lost when the activity is recreated.
    val editingNote = remember { mutableStateOf<NoteItemDto?>(null) }
    LaunchedEffect(Unit) { viewModel.loadNotes() }
    val editing = editingNote.value
    BackHandler(editing != null) { editingNote.value = null }
    Column(Modifier.fillMaxSize().imePadding()) {
        // No note gives the list title, id 0 gives the new-note title and any other id the edit
        // title; the back arrow leaves the screen only from the list.
        ManageBackBar(if (editing == null) "Ghi chú" else if (editing.id == 0) "Ghi chú mới" else "Sửa ghi chú", {
            if (editing == null) onBack() else editingNote.value = null
        }) {
            // A default NoteItemDto opens the editor as a new note.
            if (editing == null) IconButton(onClick = { editingNote.value = NoteItemDto() }) { Icon(Icons.Rounded.Add, "Thêm ghi chú", tint = BraretoTeal) }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The empty message waits for loading to end, so it does not show during the first load.
        if (editing != null) NoteEditor(viewModel, editing) { editingNote.value = null }
        else if (notes.isEmpty() && !loading) Text("Chưa có ghi chú nào.", Modifier.padding(16.dp), color = BraretoMuted)
        else LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by note id through the cast in the key lambda; each row's content is
            // built by NoteItemContent and then invoked with this item scope and the index.
            items(
                notes.size,
                key = ItemKeyLambda({ (it as NoteItemDto).id }, notes),
                contentType = ItemContentTypeLambda(DefaultContentType, notes),
            ) { NoteItemContent(notes, editingNote, viewModel::deleteNote)(this, it) }
        }
    }
}

@Composable
private fun NoteEditor(viewModel: MainViewModel, note: NoteItemDto, close: () -> Unit) {
    // Keyed by note id, so the fields start from the note being edited and are reset whenever a
    // note with another id is passed in.
    var title by rememberSaveable(note.id) { mutableStateOf(note.title) }
    var content by rememberSaveable(note.id) { mutableStateOf(note.content) }
    var pinned by rememberSaveable(note.id) { mutableStateOf(note.isPinned) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Tiêu đề") })
        OutlinedTextField(content, { content = it }, Modifier.fillMaxWidth(), minLines = 4, label = { Text("Nội dung") })
        Row(Modifier.toggleable(pinned, role = Role.Checkbox) { pinned = it }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(pinned, null)
            Text("Ghim ghi chú", Modifier.padding(start = 8.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An id of 0 becomes null, which makes saveNote create a note: note 7 saves as 7, a
            // new note as null. Only the title is trimmed, and close is handed to saveNote to run
            // when the view model invokes it rather than right away.
            Button(onClick = { viewModel.saveNote(note.id.takeIf { it != 0 }, title.trim(), content, pinned, close) }) { Text("Lưu") }
            // Cancel only clears editingNote; the edits are dropped and nothing is sent.
            TextButton(onClick = close) { Text("Hủy") }
        }
    }
}
