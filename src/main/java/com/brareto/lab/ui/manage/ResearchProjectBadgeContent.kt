/*
 * Chip contents for a research project card: the project code in teal and the level label in
 * slate, each padded inside the rounded Surface the card draws around it.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.ui.theme.BraretoSlate
import com.brareto.lab.ui.theme.BraretoTeal

@Composable
internal fun ResearchProjectBadgeContent(dto: ResearchProjectItemDto) {
    Text(dto.code, Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 10.sp)
}

@Composable
internal fun ResearchProjectTagContent(dto: ResearchProjectItemDto) {
    Text(dto.levelLabel, Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = BraretoSlate, fontWeight = FontWeight.SemiBold, fontSize = 10.sp)
}
