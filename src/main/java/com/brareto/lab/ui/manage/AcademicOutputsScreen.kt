/*
 * The academic outputs sub-screen: search and, for supervisors, the mine/all scope; the publications, the
 * manuscripts (stage, progress, journal, lead author, deadline) and the IP records. A manuscript the user may
 * edit opens a form that updates its progress and stage.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.data.api.AcademicOutputsResponse
import com.brareto.lab.data.api.ManuscriptItemDto
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * These are stage codes with their labels, handed to the progress form as the stage choices, in
 * the order listed.
 */
private val manuscriptStages = listOf("DRAFT" to "Bản nháp", "SUBMITTED" to "Đã nộp", "UNDER_REVIEW" to "Đang phản biện",
    "REVISION" to "Sửa theo phản biện", "ACCEPTED" to "Được chấp nhận")

/**
 * Blank parts are dropped and the rest joined with " · ", so ("J", "", "Q1") renders "J · Q1". If
 * every part is blank, nothing is drawn.
 */
@Composable
private fun OutputText(parts: List<String>, bold: Boolean = false) {
    val text = parts.filter(String::isNotBlank).joinToString(" · ")
    if (text.isNotEmpty()) Text(text, color = if (bold) BraretoNavy else BraretoMuted,
        fontWeight = if (bold) FontWeight.Bold else null, fontSize = if (bold) 14.sp else 12.sp)
}

@Composable
internal fun AcademicOutputsScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val caps = viewModel.session.collectAsState().value.capabilities
    val outputs by viewModel.academicOutputs.collectAsState()
    val scope by viewModel.academicScope.collectAsState()
    val loading by viewModel.academicLoading.collectAsState()
    // taskUpdating serves as the busy flag passed to the manuscript form.
    val updating by viewModel.taskUpdating.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    // Holds the single manuscript whose form is open. Opening another replaces it, and plain
    // remember drops it on recreation.
    val editing = remember { mutableStateOf<ManuscriptItemDto?>(null) }
    // This is the same 300 ms wait as the ELN search, keyed only on the query. The scope chips
    // below load directly instead.
    LaunchedEffect(q) { if (q.isNotEmpty()) delay(300); viewModel.loadAcademicOutputs(q) }
    Column(Modifier.fillMaxSize()) {
        ManageBackBar("Sản phẩm học thuật", onBack)
        // Without the capability the content is hidden, but the load in the effect above has
        // already been requested.
        if (!caps.canViewPublications) {
            Text("Bạn không có quyền xem Công bố & SHTT.", Modifier.padding(16.dp), color = BraretoMuted)
        } else {
            val pad = Modifier.padding(horizontal = 16.dp)
            OutlinedTextField(q, { q = it }, pad.fillMaxWidth(), singleLine = true, label = { Text("Tìm công bố, bản thảo, SHTT") })
            // A chip reloads with the current query and the chosen scope. Only supervisors see the
            // chips.
            if (caps.canSuperviseAll) ResearchChips(researchScopes, scope, pad) { viewModel.loadAcademicOutputs(q, it) }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp), color = BraretoTeal)
            // A null response is treated as empty, so every section header still shows with a
            // count of (0).
            val o = outputs ?: AcademicOutputsResponse()
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ResearchSection("Bài báo (${o.publications.size})")
                o.publications.forEach { p ->
                    ResearchCard(null) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            OutputText(listOf(p.title), bold = true)
                            // A year of 0 or less is left out rather than shown.
                            OutputText(listOf(p.journalName, p.journalRank, p.indexing, if (p.year > 0) "${p.year}" else ""))
                            if (p.doi.isNotBlank()) Text("DOI: ${p.doi}", color = BraretoTeal, fontSize = 11.sp)
                        }
                    }
                }
                ResearchSection("Bản thảo (${o.manuscripts.size})")
                o.manuscripts.forEach { m ->
                    ResearchCard(if (m.canEdit) ({ editing.value = m }) else null) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row {
                                Text(m.title, Modifier.weight(1f), color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text(m.stageLabel, color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                            }
                            ResearchProgress(m.progressPercent)
                            OutputText(listOf(m.targetJournal, m.journalRank))
                            OutputText(listOf("Tác giả chính: ${m.leadAuthor}", if (m.deadline.isNotBlank()) "Hạn ${m.deadline}" else ""))
                            if (m.canEdit) Text("Cập nhật →", color = BraretoTeal, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                        }
                    }
                    // The form renders right under the manuscript being edited. key(m.id) gives
                    // each manuscript fresh form state, and the form closes only in the callback
                    // given to updateManuscriptProgress.
                    if (editing.value?.id == m.id) key(m.id) {
                        ResearchProgressForm(m.title, m.progressPercent, manuscriptStages, m.stage, false, updating, { editing.value = null }) { progress, stage, _ ->
                            viewModel.updateManuscriptProgress(m.id, progress, stage) { editing.value = null }
                        }
                    }
                }
                ResearchSection("Sở hữu trí tuệ (${o.ipItems.size})")
                o.ipItems.forEach { ip ->
                    ResearchCard(null) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row {
                                Text(listOf(ip.code, ip.ipTypeLabel).filter(String::isNotBlank).joinToString(" · "),
                                    Modifier.weight(1f), color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                                // A GRANTED status is shown in green; every other status is shown
                                // in teal.
                                Text(ip.statusLabel, color = if (ip.status == "GRANTED") BraretoEmerald else BraretoTeal,
                                    fontWeight = FontWeight.Bold, fontSize = 11.sp)
                            }
                            OutputText(listOf(ip.title), bold = true)
                            ResearchProgress(ip.progressPercent)
                            if (ip.registrationDate.isNotBlank()) OutputText(listOf("Ngày đăng ký: ${ip.registrationDate}"))
                        }
                    }
                }
            }
        }
    }
}
