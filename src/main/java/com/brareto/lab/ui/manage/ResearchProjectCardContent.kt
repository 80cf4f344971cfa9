/*
 * Draws one research project as a card body: a header row with two rounded chips and a status
 * label, a title, a progress bar with its percent, and a muted summary line. The class is a
 * ColumnScope content lambda that holds a single dto. invoke reads only that dto and ignores the
 * scope it is given, so it lays everything out in its own padded Column. In the summary, a leader
 * "X" and budget "1M" give "CN: X · SP: 3/5 · 1M", while blank values give just "SP: 3/5".
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.ui.theme.BraretoBlue
import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.ui.theme.BraretoTealLight

internal class ResearchProjectCardContent(
    private val proj: ResearchProjectItemDto,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The 7dp spacing applies between the four stacked parts: the header, the title, the
        // progress row and the summary.
        Column(
            modifier            = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // Both chips pass the same dto to ResearchProjectBadgeContent and
                // ResearchProjectTagContent, which draw the chip contents.
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = BraretoTealLight,
                ) {
                    ResearchProjectBadgeContent(proj)
                }
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFFF1F5F9),
                ) {
                    ResearchProjectTagContent(proj)
                }
                // The weighted spacer takes up the leftover row width, which pushes the status
                // label to the card's right edge.
                Spacer(Modifier.weight(1f))
                // The color test needs the exact string "COMPLETED"; any other status value,
                // including other casing, is drawn in blue.
                Text(
                    text       = proj.statusLabel,
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color      = if (proj.status == "COMPLETED") BraretoEmerald else BraretoBlue,
                )
            }
            // Long titles stop at two lines and end with an ellipsis, so cards keep a bounded
            // height.
            Text(
                text       = proj.title,
                fontSize   = 14.sp,
                fontWeight = FontWeight.Bold,
                color      = BraretoNavy,
                maxLines   = 2,
                overflow   = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // remember is keyed on proj, so the progress value is computed again only when a
                // dto that is not equal to the old one arrives.
                LinearProgressIndicator(
                    progress   = remember(proj) { ResearchProjectProgressFunction(proj) },
                    modifier   = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(4.dp)),
                    color      = BraretoTeal,
                    trackColor = BraretoBorder,
                )
                // The percent label shows progressPercent directly, while the bar takes its value
                // from ResearchProjectProgressFunction.
                Text(
                    "${proj.progressPercent}%",
                    fontSize   = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color      = BraretoTeal,
                )
            }
            // Blank leader name and budget are left out of the summary line.
            Text(
                text     = listOfNotNull(
                    proj.leaderName.takeIf(String::isNotBlank)?.let { "CN: $it" },
                    "SP: ${proj.deliverablesDone}/${proj.deliverablesTotal}",
                    proj.budgetDisplay.takeIf(String::isNotBlank),
                ).joinToString(" · "),
                fontSize = 11.sp,
                color    = BraretoMuted,
            )
        }
    }
}
