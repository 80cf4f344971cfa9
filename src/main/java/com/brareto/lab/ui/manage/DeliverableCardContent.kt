/*
 * Composable card body for one deliverable, showing a bold title, a progress row and a footer. The
 * footer holds the assignee with an optional due date and an update label. The color passed in
 * tints both the bar and the percentage text, so each card can get its own color. Everything is
 * laid out in a new full-width column with 14dp padding and 6dp gaps between rows.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.data.api.ResearchDeliverableDto
import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoTeal

internal class DeliverableCardContent(
    private val dto: ResearchDeliverableDto,
    private val color: Color,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
            Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(dto.title, color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The bar needs a fraction from 0 to 1, so the percent is clamped to 0..100
                    // and then divided. For example, 45 gives 0.45 and 130 gives 1.0. weight(1f)
                    // lets the bar take whatever row width the label leaves.
                    LinearProgressIndicator(progress = { dto.progressPercent.coerceIn(0, 100) / 100f },
                        modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(4.dp)),
                        color = color, trackColor = BraretoBorder)
                    Text("${dto.progressPercent}%", color = color, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                }
                // SpaceBetween pins the assignee text to the left edge and the update label to the
                // right edge.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // When the due date is blank, only the assignee name shows; otherwise a
                    // separator and the date are appended after it.
                    Text(dto.assigneeName + (if (dto.dueDate.isNotBlank()) " · Hạn ${dto.dueDate}" else ""),
                        color = BraretoMuted, fontSize = 11.sp)
                    Text("Cập nhật →", color = BraretoTeal, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                }
            }
        }
}
