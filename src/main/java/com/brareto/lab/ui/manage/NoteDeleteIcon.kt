/*
 * The delete button's icon on a note card: a muted 18dp bin labelled "Xóa ghi chú".
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brareto.lab.ui.theme.BraretoMuted

@Composable
internal fun NoteDeleteIcon() {
    Icon(Icons.Rounded.Delete, "Xóa ghi chú", Modifier.size(18.dp), tint = BraretoMuted)
}
