/*
 * The Dự án tab and the project detail sub-screen. The tab shows either the project list (summary, search,
 * status / type / overdue filters and, for who may supervise all, the mine/all scope) or the user's own tasks;
 * a project card opens SubScreen.ProjectDetail. The detail shows the project's fields, its tasks each with an
 * inline progress form, an add-task form, members, linked experiments (opening ELN detail) and, when the
 * project has a chat conversation, a button that opens it in the Tin nhắn tab.
 */
package com.brareto.lab.ui.projects

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.SubScreen
import com.brareto.lab.data.api.ProjectItemDto
import com.brareto.lab.ui.theme.BraretoBlue
import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoRed
import com.brareto.lab.ui.theme.BraretoSlate
import com.brareto.lab.ui.theme.BraretoSurface
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.ui.theme.BraretoTealLight
import com.brareto.lab.viewmodel.MainViewModel
import kotlinx.coroutines.delay

private val projectStatuses = listOf("PLANNING" to "Lập kế hoạch", "ONGOING" to "Đang thực hiện", "COMPLETED" to "Hoàn thành")
private val projectTypes = listOf("THESIS" to "Luận văn", "INTERNAL" to "Nội bộ", "SERVICE" to "Dịch vụ")
private val taskStatuses = listOf("TODO" to "Chưa làm", "IN_PROGRESS" to "Đang làm", "DONE" to "Đã xong")
private val priorities = listOf("LOW" to "Thấp", "MEDIUM" to "Trung bình", "HIGH" to "Cao")

@Composable
internal fun ProjectsTab(viewModel: MainViewModel, openSub: (SubScreen) -> Unit) {
    val session by viewModel.session.collectAsState()
    var showTasks by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Chips(listOf(false to "Danh sách dự án", true to "Việc của tôi"), showTasks) { showTasks = it }
        if (showTasks) MyTasks(viewModel) else ProjectList(viewModel, session.capabilities.canSuperviseAll, openSub)
    }
}

@Composable
private fun ProjectList(viewModel: MainViewModel, canSuperviseAll: Boolean, openSub: (SubScreen) -> Unit) {
    val projects by viewModel.projects.collectAsState()
    val s by viewModel.projectsSummary.collectAsState()
    val loading by viewModel.projectsLoading.collectAsState()
    val updating by viewModel.taskUpdating.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("") }
    var type by rememberSaveable { mutableStateOf("") }
    var overdue by rememberSaveable { mutableStateOf(false) }
    var scope by rememberSaveable { mutableStateOf("mine") }
    // Also re-run after a task update, whose own reload of the list drops these filters.
    LaunchedEffect(q, status, type, overdue, scope, updating) {
        delay(300)
        viewModel.loadProjects(q, status, type, overdue, scope)
    }
    Text("Tổng ${s.total} · Đang thực hiện ${s.ongoing} · Quá hạn ${s.overdue} · Hoàn thành ${s.done}",
        color = BraretoSlate, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    SearchField(q, "Tìm mã hoặc tên dự án") { q = it }
    Chips(listOf("" to "Mọi trạng thái") + projectStatuses, status) { status = it }
    Chips(listOf("" to "Mọi loại") + projectTypes, type) { type = it }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(overdue, { overdue = !overdue }, { Text("Chỉ quá hạn") })
        if (canSuperviseAll) Chips(listOf("mine" to "Của tôi", "all" to "Toàn lab"), scope) { scope = it }
    }
    if (loading) CircularProgressIndicator()
    if (projects.isEmpty() && !loading) Text("Không có dự án phù hợp.", color = BraretoMuted)
    projects.forEach { ProjectCard(it) { openSub(SubScreen.ProjectDetail(it.id)) } }
}

@Composable
private fun ProjectCard(p: ProjectItemDto, onOpen: () -> Unit) {
    val category = remember(p.categoryColor) {
        runCatching { Color(android.graphics.Color.parseColor(p.categoryColor)) }.getOrDefault(BraretoBlue)
    }
    Card(onOpen, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BraretoSurface),
        border = BorderStroke(1.dp, BraretoBorder)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Tag(p.code, BraretoTeal, BraretoTealLight)
                Tag(p.projectTypeLabel, category, category.copy(alpha = 0.12f))
                Spacer(Modifier.weight(1f))
                Text(p.statusLabel, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (p.status == "COMPLETED") BraretoEmerald else BraretoBlue)
            }
            Text(p.name, color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            ProgressRow(p.progressPercent)
            Text("Công việc ${p.doneTasks}/${p.totalTasks} · ${p.startDate} → ${p.endDate}", color = BraretoMuted, fontSize = 11.sp)
            Text(listOf(p.categoryName, "Phụ trách: ${p.supervisorName}").filter(String::isNotBlank).joinToString(" · "),
                color = category, fontSize = 11.sp)
            if (p.isOverdue) Text("Quá hạn", color = BraretoRed, fontWeight = FontWeight.Bold, fontSize = 11.sp)
        }
    }
}

@Composable
private fun MyTasks(viewModel: MainViewModel) {
    val tasks by viewModel.myTasks.collectAsState()
    val s by viewModel.myTasksSummary.collectAsState()
    val updating by viewModel.taskUpdating.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("ACTIVE") }
    var editing by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(q, status, updating) {
        delay(300)
        viewModel.loadMyTasks(status, q)
    }
    Text("Tổng ${s.total} · Đang mở ${s.active} · Quá hạn ${s.overdue} · Đã xong ${s.done}",
        color = BraretoSlate, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    SearchField(q, "Tìm công việc") { q = it }
    Chips(listOf("ACTIVE" to "Đang mở", "DONE" to "Đã xong", "" to "Tất cả"), status) { status = it }
    if (tasks.isEmpty()) Text("Không có công việc nào.", color = BraretoMuted)
    tasks.forEach { t ->
        TaskCard("${t.projectCode} · ${t.projectName}", t.title, t.statusLabel, t.priority, t.progress, t.dueDate,
            t.isOverdue, t.assigneeName) { editing = t.id.takeIf { it != editing } }
        if (editing == t.id) ProgressForm(viewModel, t.projectId, t.id, t.progress, t.status) { editing = null }
    }
}

@Composable
internal fun ProjectDetailScreen(
    viewModel: MainViewModel, projectId: Int, openSub: (SubScreen) -> Unit,
    openChat: (Int, String) -> Unit, onBack: () -> Unit,
) {
    val detail by viewModel.projectDetail.collectAsState()
    val loading by viewModel.projectDetailLoading.collectAsState()
    var editing by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(projectId) { viewModel.loadProjectDetail(projectId) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại", tint = BraretoNavy) }
            Text("Chi tiết dự án", style = MaterialTheme.typography.titleLarge)
        }
        // A kept detail of another project (or a refused load) is not shown for this one.
        val d = detail?.takeIf { it.project.id == projectId }
        if (d == null) {
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            else Text("Không có dữ liệu dự án.", Modifier.padding(16.dp), color = BraretoMuted)
            return@Column
        }
        val p = d.project
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(listOf(p.code, p.projectTypeLabel, p.academicCohort).filter(String::isNotBlank).joinToString(" · "),
                color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(p.name, color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            if (p.description.isNotBlank()) Text(p.description, color = BraretoSlate, fontSize = 13.sp)
            Text("Trạng thái: ${projectStatuses.toMap()[p.status] ?: p.status}", color = BraretoSlate, fontSize = 13.sp)
            ProgressRow(p.progressPercent)
            Text("Công việc xong ${p.doneTasks}/${p.totalTasks} · ${p.startDate} → ${p.endDate}", color = BraretoMuted, fontSize = 12.sp)
            Text("Phụ trách: ${p.supervisorName}" + (if (p.parentRpCode.isNotBlank()) " · Đề tài: ${p.parentRpCode}" else ""),
                color = BraretoMuted, fontSize = 12.sp)
            p.chatConversationId?.let { id -> OutlinedButton({ openChat(id, p.name) }) { Text("Mở kênh chat dự án") } }

            Section("Công việc (${d.tasks.size})")
            d.tasks.forEach { t ->
                TaskCard(null, t.title, t.statusLabel, t.priority, t.progress, t.dueDate, t.isOverdue, t.assigneeName) {
                    editing = t.id.takeIf { it != editing }
                }
                if (editing == t.id) ProgressForm(viewModel, projectId, t.id, t.progress, t.status) { editing = null }
            }
            NewTaskForm(viewModel, projectId)

            Section("Thành viên (${d.members.size})")
            d.members.forEach { Text("${it.name} · ${it.role}", color = BraretoNavy, fontSize = 13.sp) }

            Section("Thí nghiệm liên kết (${d.experiments.size})")
            d.experiments.forEach { e ->
                Text("${e.code} · ${e.title}", Modifier.fillMaxWidth().clickable { openSub(SubScreen.ElnDetail(e.id)) }
                    .padding(vertical = 6.dp), color = BraretoTeal, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun NewTaskForm(viewModel: MainViewModel, projectId: Int) {
    val updating by viewModel.taskUpdating.collectAsState()
    var title by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    var priority by rememberSaveable { mutableStateOf("MEDIUM") }
    var due by rememberSaveable { mutableStateOf("") }
    Section("Công việc mới")
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Tên công việc") })
    OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Mô tả") })
    Chips(priorities, priority) { priority = it }
    OutlinedTextField(due, { due = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Hạn (yyyy-MM-dd)") })
    Button({
        viewModel.createProjectTask(projectId, title, description, priority, due) { title = ""; description = ""; due = "" }
    }, enabled = !updating) { Text("Thêm công việc") }
}

@Composable
private fun TaskCard(
    header: String?, title: String, statusLabel: String, priority: String, progress: Int, dueDate: String,
    isOverdue: Boolean, assignee: String, onClick: () -> Unit,
) {
    Card(onClick, Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BraretoSurface),
        border = BorderStroke(1.dp, BraretoBorder)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            header?.let { Text(it, color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 11.sp) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(statusLabel, color = BraretoBlue, fontWeight = FontWeight.Bold, fontSize = 11.sp)
            }
            ProgressRow(progress)
            Text(listOf(assignee, "Ưu tiên: ${priorities.toMap()[priority] ?: priority}",
                dueDate.takeIf(String::isNotBlank)?.let { "Hạn $it" }).filterNot { it.isNullOrBlank() }.joinToString(" · "),
                color = if (isOverdue) BraretoRed else BraretoMuted, fontSize = 11.sp)
        }
    }
}

@Composable
private fun ProgressForm(viewModel: MainViewModel, projectId: Int, taskId: Int, progress0: Int, status0: String, onDone: () -> Unit) {
    val updating by viewModel.taskUpdating.collectAsState()
    var progress by remember(taskId) { mutableStateOf(progress0.toString()) }
    var status by remember(taskId) { mutableStateOf(status0) }
    var comment by remember(taskId) { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(progress, { progress = it.filter(Char::isDigit).take(3) }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Tiến độ (0–100%)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Chips(taskStatuses, status) { status = it }
        OutlinedTextField(comment, { comment = it }, Modifier.fillMaxWidth(), label = { Text("Ghi chú tiến độ") })
        Button({
            viewModel.updateTaskProgress(projectId, taskId, (progress.toIntOrNull() ?: 0).coerceIn(0, 100), status, comment, onDone)
        }, enabled = !updating) { Text("Lưu tiến độ") }
    }
}

@Composable
private fun <T> Chips(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (value, label) -> FilterChip(selected == value, { onSelect(value) }, { Text(label) }) }
    }
}

@Composable
private fun SearchField(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) },
        leadingIcon = { Icon(Icons.Rounded.Search, null, tint = BraretoTeal) })
}

@Composable
private fun ProgressRow(percent: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LinearProgressIndicator(progress = { percent.coerceIn(0, 100) / 100f },
            modifier = Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(4.dp)),
            color = BraretoTeal, trackColor = BraretoBorder)
        Text("$percent%", color = BraretoTeal, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}

@Composable
private fun Tag(text: String, color: Color, bg: Color) {
    Text(text, Modifier.clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        color = color, fontWeight = FontWeight.Bold, fontSize = 10.sp)
}

@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 6.dp), color = BraretoNavy, fontWeight = FontWeight.Bold, fontSize = 15.sp)
}
