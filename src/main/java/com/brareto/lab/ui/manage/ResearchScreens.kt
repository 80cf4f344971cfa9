/*
 * The research projects sub-screens: the list (summary, search, status filter and, for supervisors, the
 * mine/all scope) whose cards open a project's detail, and the detail with its fields, its deliverables
 * (a tap opens a form that updates the deliverable's progress), its sub-projects and its members. The
 * chips, cards, progress row and progress form here are shared with AcademicOutputsScreen.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.SubScreen
import com.brareto.lab.data.api.ResearchDeliverableDto
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoSurface
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel
import kotlinx.coroutines.delay

internal val researchScopes = listOf("mine" to "Của tôi", "all" to "Tất cả")
private val researchStatuses = listOf("" to "Mọi trạng thái", "ONGOING" to "Đang thực hiện", "COMPLETED" to "Hoàn thành")
private val deliverableStatuses = listOf("TODO" to "Chưa làm", "IN_PROGRESS" to "Đang làm", "DONE" to "Hoàn thành")

@Composable
internal fun ResearchChips(options: List<Pair<String, String>>, selected: String, modifier: Modifier = Modifier, onSelect: (String) -> Unit) {
    Row(modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) -> FilterChip(value == selected, { onSelect(value) }, { Text(label) }) }
    }
}

@Composable
internal fun ResearchCard(onClick: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = BraretoSurface),
        border = BorderStroke(1.dp, BraretoBorder), content = content)
}

@Composable
internal fun ResearchProgress(percent: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f },
            modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(4.dp)),
            color = BraretoTeal, trackColor = BraretoBorder)
        Text("$percent%", color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

@Composable
internal fun ResearchSection(title: String) =
    Text(title, Modifier.padding(top = 6.dp), color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 15.sp)

/** The progress form, shown under the card it edits: a percent from 0 to 100, one of [options] and, with [withComment], a comment. */
@Composable
internal fun ResearchProgressForm(
    title: String, progress: Int, options: List<Pair<String, String>>, selected: String, withComment: Boolean,
    busy: Boolean, onDismiss: () -> Unit, onSave: (Int, String, String) -> Unit,
) {
    var percent by remember { mutableStateOf(progress.toString()) }
    var choice by remember { mutableStateOf(selected) }
    var comment by remember { mutableStateOf("") }
    val value = percent.toIntOrNull()?.takeIf { it in 0..100 }
    ResearchCard(null) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Cập nhật: $title", color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            OutlinedTextField(percent, { percent = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Tiến độ (%)") }, isError = value == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            ResearchChips(options, choice) { choice = it }
            if (withComment) OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("Nhận xét") })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onDismiss) { Text("Hủy") }
                TextButton({ value?.let { onSave(it, choice, comment) } }, enabled = value != null && !busy) { Text("Lưu") }
            }
        }
    }
}

@Composable
internal fun ResearchProjectsScreen(viewModel: MainViewModel, openSub: (SubScreen) -> Unit, onBack: () -> Unit) {
    val caps = viewModel.session.collectAsState().value.capabilities
    // Read once, so the item count and the keys below come from the same list.
    val list = viewModel.researchProjects.collectAsState().value
    val summary by viewModel.researchProjectsSummary.collectAsState()
    val scope by viewModel.researchScope.collectAsState()
    val loading by viewModel.researchLoading.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    // Typing waits a moment before asking the server again.
    LaunchedEffect(q, status) { if (q.isNotEmpty()) delay(300); viewModel.loadResearchProjects(q, status) }
    Column(Modifier.fillMaxSize()) {
        ManageBackBar("Đề tài nghiên cứu", onBack)
        if (!caps.canViewResearchProjects) {
            Text("Bạn không có quyền xem Đề tài KH&CN.", Modifier.padding(16.dp), color = BraretoMuted)
        } else {
            val pad = Modifier.padding(horizontal = 16.dp)
            Text("Tổng ${summary.total} · Đang thực hiện ${summary.ongoing} · Hoàn thành ${summary.completed}",
                pad, color = BraretoMuted, fontSize = 12.sp)
            OutlinedTextField(q, { q = it }, pad.fillMaxWidth(), singleLine = true, label = { Text("Tìm đề tài") })
            ResearchChips(researchStatuses, status, pad) { status = it }
            if (caps.canSuperviseAll) ResearchChips(researchScopes, scope, pad) { viewModel.loadResearchProjects(q, status, it) }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp), color = BraretoTeal)
            val key = remember(list) { ResearchProjectsItemKey({ (it as ResearchProjectItemDto).id }, list) }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(list.size, { key(it)!! }, ResearchProjectsItemContentType(ResearchProjectsNoContentType, list)) { i ->
                    val p = list[i]
                    ResearchCard({ openSub(SubScreen.ResearchProjectDetail(p.id)) }) { ResearchProjectCardContent(p)(this) }
                }
                if (list.isEmpty() && !loading) item { Text("Không có đề tài nào.", color = BraretoMuted) }
            }
        }
    }
}

@Composable
internal fun ResearchProjectDetailScreen(
    viewModel: MainViewModel, researchProjectId: Int, openSub: (SubScreen) -> Unit, onBack: () -> Unit,
) {
    val detail by viewModel.researchDetail.collectAsState()
    val loading by viewModel.researchDetailLoading.collectAsState()
    val updating by viewModel.taskUpdating.collectAsState()
    val editing = remember { mutableStateOf<ResearchDeliverableDto?>(null) }
    LaunchedEffect(researchProjectId) { viewModel.loadResearchProjectDetail(researchProjectId) }
    // A detail kept from another project is not shown.
    val d = detail?.takeIf { it.researchProject.id == researchProjectId }
    Column(Modifier.fillMaxSize()) {
        ManageBackBar(d?.researchProject?.code ?: "Chi tiết đề tài", onBack)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BraretoTeal)
        if (d != null) Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            val p = d.researchProject
            Text(p.title, color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(listOf(p.levelLabel, p.statusLabel).filter(String::isNotBlank).joinToString(" · "),
                color = BraretoTeal, fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
            ResearchProgress(p.progressPercent)
            listOf("Chủ nhiệm" to p.leaderName, "Thời gian" to listOf(p.startDate, p.endDate).filter(String::isNotBlank).joinToString(" – "),
                "Kinh phí" to p.budgetDisplay).filter { it.second.isNotBlank() }
                .forEach { (k, v) -> Text("$k: $v", color = BraretoMuted, fontSize = 12.sp) }
            if (p.description.isNotBlank()) Text(p.description, color = BraretoNavy, fontSize = 13.sp)
            ResearchSection("Sản phẩm (${d.deliverables.size})")
            d.deliverables.forEach { dl ->
                ResearchCard(OpenDeliverableEditor(dl, editing)) {
                    DeliverableCardContent(dl, if (dl.status == "DONE") BraretoEmerald else BraretoTeal)(this)
                }
                if (editing.value?.id == dl.id) key(dl.id) {
                    ResearchProgressForm(dl.title, dl.progressPercent, deliverableStatuses, dl.status, true, updating, { editing.value = null }) { progress, status, comment ->
                        viewModel.updateResearchTaskProgress(researchProjectId, dl.id, progress, status, comment) { editing.value = null }
                    }
                }
            }
            if (d.subProjects.isNotEmpty()) ResearchSection("Dự án con (${d.subProjects.size})")
            d.subProjects.forEach { sp ->
                ResearchCard({ openSub(SubScreen.ProjectDetail(sp.id)) }) {
                    Text("${sp.code} · ${sp.name}", Modifier.padding(14.dp), color = BraretoNavy, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }
            ResearchSection("Thành viên (${d.members.size})")
            d.members.forEach { m -> Text(m.name + if (m.role.isNotBlank()) " — ${m.role}" else "", color = BraretoNavy, fontSize = 13.sp) }
        }
    }
}
