/*
 * Draws one note card in a lazy list, picking the note from items by index. Neither action changes
 * the list here. A tap writes the whole note into the shared editingNote state, so whoever holds
 * that state decides what editing does. Delete passes only the note's id to onDeleteNote. Every
 * field shown comes straight from the NoteItemDto.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.ui.theme.BraretoAmber
import com.brareto.lab.ui.theme.BraretoAmberSoft
import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoSurface

/**
 * Item slot of the notes list: one card per note. Tapping the card opens the
 * note for editing; the button in the header row deletes it. Pinned notes get
 * an amber background, border and pin icon.
 */
internal class NoteItemContent(
  private val items: List<NoteItemDto>,
  private val editingNote: MutableState<NoteItemDto?>,
  private val onDeleteNote: (Int) -> Unit,
) {
  /**
   * index must lie in 0 until items.size, or the items[index] lookup throws
   * IndexOutOfBoundsException.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val note = items[index]

    // The clickable covers the whole card. Pinned and unpinned notes differ only in container
    // colour, border and the header pin icon.
    Card(
      modifier = Modifier.fillMaxWidth().clickable { editingNote.value = note },
      shape = RoundedCornerShape(14.dp),
      colors = CardDefaults.cardColors(
        containerColor = if (note.isPinned) BraretoAmberSoft else BraretoSurface
      ),
      border = BorderStroke(1.dp, if (note.isPinned) BraretoAmber.copy(alpha = 0.4f) else BraretoBorder)
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // The title has weight 1f, so it fills whatever width the optional pin and the fixed 28dp
        // delete button leave. This keeps the button at the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
          if (note.isPinned) {
            // The pin has a null contentDescription, so only its colour and shape mark a pinned
            // note.
            Icon(Icons.Rounded.PushPin, contentDescription = null, modifier = Modifier.size(16.dp), tint = BraretoAmber)
            Spacer(Modifier.width(5.dp))
          }
          Text(
            text = note.title,
            color = BraretoNavy,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
          )
          // Deletion reports the note's id, not its index, so the caller finds the note by
          // identity.
          IconButton(
            onClick = { onDeleteNote(note.id) },
            modifier = Modifier.size(28.dp)
          ) {
            NoteDeleteIcon()
          }
        }
        // Empty or whitespace-only content shows no body text, so the card holds only the header
        // and timestamp.
        if (note.content.isNotBlank()) {
          // The body is cut to four lines, and longer text ends with an ellipsis.
          Text(
            text = note.content,
            color = BraretoNavy.copy(alpha = 0.85f),
            fontSize = 13.sp,
            maxLines = 4,
            overflow = TextOverflow.Ellipsis
          )
        }
        // updatedAt is shown exactly as its string, with no date formatting here.
        Text(
          text = note.updatedAt,
          color = BraretoMuted,
          fontSize = 10.sp
        )
      }
    }
  }
}
