/*
 * The ELN tab and the experiment detail. The tab lists the experiments through loadExperiments (search,
 * due-only switch, and a mine/all scope only for a session that may supervise all) with the summary; a card
 * opens the detail. The detail loads loadExperimentDetail on open and shows the experiment, its treatments,
 * parameters and sessions with their media; it offers a kept offline draft again, opens quick entry for a
 * new or an unlocked session, and uploads a file picked through the system picker to a session. A card or
 * detail whose canRemind is true offers a reminder to one of the executing members.
 */
package com.brareto.lab.ui.eln

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brareto.lab.SubScreen
import com.brareto.lab.data.api.ElnExperimentItemDto
import com.brareto.lab.data.api.ElnSessionDto
import com.brareto.lab.data.api.SimpleMemberDto
import com.brareto.lab.ui.theme.BraretoAmber
import com.brareto.lab.ui.theme.BraretoAmberSoft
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
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun ElnTab(viewModel: MainViewModel, openSub: (SubScreen) -> Unit) {
    val session by viewModel.session.collectAsState()
    val list by viewModel.elnList.collectAsState()
    val summary by viewModel.elnSummary.collectAsState()
    val scope by viewModel.elnScope.collectAsState()
    val loading by viewModel.elnLoading.collectAsState()
    // The query, the due-only switch and the requested scope survive rotation and process
    // recreation through rememberSaveable.
    var q by rememberSaveable { mutableStateOf("") }
    var dueOnly by rememberSaveable { mutableStateOf(false) }
    // wanted is the scope asked for, while the chips below show scope from the view model. A chip
    // therefore lights up only once a load reports that scope back, not at the moment of the tap.
    var wanted by rememberSaveable { mutableStateOf("mine") }
    // Changing any of the three keys cancels the running effect and starts it again. With an empty
    // query there is no wait, so clearing the search or flipping the switch loads at once.
    LaunchedEffect(q, dueOnly, wanted) {
        if (q.isNotEmpty()) delay(300) // typing restarts the wait, so one load follows a pause
        viewModel.loadExperiments(q, dueOnly, wanted)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Nhật ký thí nghiệm", style = MaterialTheme.typography.titleLarge, color = BraretoNavy)
        // Both counters come from the server summary, not from the size of the list shown below.
        Text("Tổng: ${summary.total} · Cần nhập: ${summary.dueOrOverdue}", fontSize = 13.sp, color = BraretoMuted)
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Tìm thí nghiệm") },
            leadingIcon = { Icon(Icons.Rounded.Search, null, tint = BraretoTeal) }
        )
        // The whole row handles the toggle and the Switch gets a null onCheckedChange. A tap on
        // the text or on the switch therefore goes through the same single handler.
        Row(
            Modifier.toggleable(dueOnly, role = Role.Switch) { dueOnly = it },
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Switch(dueOnly, null)
            Text("Chỉ thí nghiệm cần nhập", fontSize = 14.sp, color = BraretoSlate)
        }
        // The scope chips exist only for sessions whose capabilities allow supervising all.
        // Everyone else keeps sending the initial "mine".
        if (session.capabilities.canSuperviseAll) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(scope == "mine", { wanted = "mine" }, { Text("Của tôi") })
            FilterChip(scope == "all", { wanted = "all" }, { Text("Tất cả") })
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BraretoTeal)
        // The empty message waits until loading ends, so it does not flash while the first page is
        // on its way.
        if (list.isEmpty() && !loading) Text("Không có thí nghiệm nào.", color = BraretoMuted, fontSize = 13.sp)
        list.forEach { e -> ExperimentCard(viewModel, e) { openSub(SubScreen.ElnDetail(e.id)) } }
    }
}

@Composable
private fun ElnCard(content: @Composable () -> Unit) = Surface(
    Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = BraretoSurface,
    border = BorderStroke(1.dp, BraretoBorder), content = content
)

/**
 * Only the upper column opens the detail. The reminder form sits outside it, so typing in the form
 * or tapping its buttons never opens the experiment.
 */
@Composable
private fun ExperimentCard(viewModel: MainViewModel, e: ElnExperimentItemDto, onOpen: () -> Unit) = ElnCard {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Column(Modifier.fillMaxWidth().clickable(onClick = onOpen), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(6.dp), color = BraretoTealLight) {
                    Text(e.code, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, color = BraretoTeal)
                }
                Spacer(Modifier.weight(1f))
                // When the label is empty, the raw status code is shown instead. Only ACTIVE is
                // shown in green.
                Text(e.statusLabel.ifEmpty { e.status }, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (e.status == "ACTIVE") BraretoEmerald else BraretoMuted)
            }
            Text(e.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = BraretoNavy)
            if (e.projectName.isNotEmpty()) Text("Dự án: ${e.projectName}", fontSize = 12.sp, color = BraretoMuted)
            // Overdue takes precedence over due today, so at most one of the two warnings shows.
            if (e.isOverdue) Text("Quá hạn: ${e.daysSinceLastLog} ngày chưa nhập", fontSize = 12.sp, color = BraretoRed)
            else if (e.isDueToday) Text("Cần nhập hôm nay", fontSize = 12.sp, color = BraretoAmber)
            Text("Đầy đủ TB ${e.avgCompleteness}% · ${e.sessionsCount} đợt đo", fontSize = 12.sp, color = BraretoSlate)
            if (e.latestSessionName.isNotEmpty())
                Text("Gần nhất: ${e.latestSessionName} (${e.latestSessionDate})", fontSize = 12.sp, color = BraretoMuted)
            e.latestPreview.forEach { Text(it, fontSize = 11.sp, color = BraretoMuted) }
        }
        // The reminder form appears only when the server marks the experiment as canRemind, and
        // the recipients are its executing members.
        if (e.canRemind) ReminderForm(viewModel, e.id, e.executingMembers)
    }
}

/** Message and a recipient among the executing members, sent through sendElnReminder. */
@Composable
private fun ReminderForm(viewModel: MainViewModel, experimentId: Int, members: List<SimpleMemberDto>) {
    var open by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Keyed on members, so a new member list resets the recipient to its first entry. With no
    // members, to is null, no chips show, and null is sent as the recipient.
    var to by remember(members) { mutableStateOf(members.firstOrNull()?.id) }
    if (!open) TextButton({ open = true }) { Text("Nhắc nhập liệu", color = BraretoTeal) }
    else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(msg, { msg = it }, Modifier.fillMaxWidth(), label = { Text("Lời nhắc") })
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            members.forEach { m -> FilterChip(to == m.id, { to = m.id }, { Text(m.name) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ open = false }) { Text("Hủy") }
            // Closing the form and clearing the message happen only in the callback given to
            // sendElnReminder, not on the click itself.
            Button({ viewModel.sendElnReminder(experimentId, msg, to) { open = false; msg = "" } }) { Text("Gửi nhắc") }
        }
    }
}

/**
 * The detail is fetched each time this screen is entered for an experimentId, even if elnDetail
 * already holds it.
 */
@Composable
internal fun ElnDetailScreen(viewModel: MainViewModel, experimentId: Int, openSub: (SubScreen) -> Unit, onBack: () -> Unit) {
    LaunchedEffect(experimentId) { viewModel.loadExperimentDetail(experimentId) }
    val detail by viewModel.elnDetail.collectAsState()
    val loading by viewModel.elnDetailLoading.collectAsState()
    val draft by viewModel.offlineDraft.collectAsState()
    val uploading by viewModel.mediaUploading.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The session, media type and caption the picked file is for.
    var pending by remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // GetContent hands back a content Uri, or null when the picker is dismissed. pending is read
    // when the result arrives, so it must be set before the picker is launched (see onPick below).
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val p = pending
        // The upload runs in the composition's scope; leaving the screen cancels the coroutine,
        // including the file copy.
        if (uri != null && p != null) scope.launch {
            // pending is cleared only through onDone, so it stays set if the picker was dismissed
            // or reading the file failed.
            uploadPicked(context, viewModel, experimentId, p.first, p.second, p.third, uri) { pending = null }
        }
    }
    // This is the same stale-detail check as in quick entry. Until the matching detail arrives,
    // only the header, the progress bar and the draft banner render.
    val d = detail?.takeIf { it.experiment.id == experimentId }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại", tint = BraretoNavy) }
            Text(d?.experiment?.code ?: "Chi tiết thí nghiệm", style = MaterialTheme.typography.titleLarge)
        }
        // A single bar covers both the detail load and a media upload.
        if (loading || uploading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BraretoTeal)
        // The draft banner is placed before the null-detail return, so it shows whatever
        // offlineDraft holds even while the detail is still loading.
        draft?.let { dr ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = BraretoAmberSoft) {
                Column(Modifier.padding(12.dp)) {
                    Text("Có bản nháp ngoại tuyến chưa gửi: ${dr.sessionName} (${dr.recordDate})", fontSize = 13.sp, color = BraretoAmber)
                    Row {
                        // Resuming passes the draft along, so quick entry prefers its values over
                        // any session's.
                        TextButton({ openSub(SubScreen.ElnQuickEntry(experimentId, draft = dr)) }) { Text("Tiếp tục nhập nháp") }
                        TextButton({ viewModel.discardOfflineDraft(experimentId) }) { Text("Xóa nháp", color = BraretoRed) }
                    }
                }
            }
        }
        // return@Column skips the rest of the column. The "not loaded" text appears only after
        // loading has finished, not during it.
        if (d == null) {
            if (!loading) Text("Chưa tải được thí nghiệm.", color = BraretoMuted)
            return@Column
        }
        val e = d.experiment
        Text(e.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = BraretoNavy)
        Text("${e.location} · Thiết kế ${e.designType} · Nhập mỗi ${e.logFrequencyDays} ngày · Đạt khi ≥ ${e.minCompletionPct}%",
            fontSize = 12.sp, color = BraretoMuted)
        // The detail gives no member list, so recipients are taken from the matching entry in
        // elnList. If the list does not hold this experiment, the form has no recipients and to
        // stays null.
        if (e.canRemind) ReminderForm(viewModel, e.id,
            viewModel.elnList.collectAsState().value.find { it.id == e.id }?.executingMembers.orEmpty())
        Text("Nghiệm thức", fontWeight = FontWeight.Bold, color = BraretoTeal)
        d.treatments.forEach { Text("${it.code} · ${it.name} · ${it.replicatesCount} lần lặp", fontSize = 13.sp) }
        Text("Chỉ tiêu", fontWeight = FontWeight.Bold, color = BraretoTeal)
        (d.mainParameters.map { it to "" } + d.baselineParameters.map { it to " (ban đầu)" }).forEach { (p, kind) ->
            Text("${p.name}${if (p.unit.isNotEmpty()) " (${p.unit})" else ""}$kind", fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Đợt đo (${d.sessions.size})", Modifier.weight(1f), fontWeight = FontWeight.Bold, color = BraretoTeal)
            // A new session opens quick entry with neither editingSession nor draft, so it starts
            // from the server defaults.
            Button({ openSub(SubScreen.ElnQuickEntry(experimentId)) }) { Text("Đợt đo mới") }
        }
        d.sessions.forEach { s ->
            SessionCard(s, { openSub(SubScreen.ElnQuickEntry(experimentId, editingSession = s)) }) { type, caption ->
                pending = Triple(s.id, type, caption)
                // pending is set before launch so the picker callback knows the session, type and
                // caption. Any type other than VIDEO or AUDIO filters for images.
                picker.launch(when (type) { "VIDEO" -> "video/*"; "AUDIO" -> "audio/*"; else -> "image/*" })
            }
        }
    }
}

/**
 * linkedMapOf keeps insertion order, so the type chips always appear as image, video, audio. The
 * same map names each media item, and an unknown type shows its raw code.
 */
private val MEDIA_LABELS = linkedMapOf("IMAGE" to "Ảnh", "VIDEO" to "Video", "AUDIO" to "Âm thanh")

@Composable
private fun SessionCard(s: ElnSessionDto, onEdit: () -> Unit, onPick: (type: String, caption: String) -> Unit) = ElnCard {
    // The upload state, chosen type and caption are kept per card. They are plain remember, so
    // they reset when the card leaves composition.
    var upload by remember { mutableStateOf(false) }
    var type by remember { mutableStateOf("IMAGE") }
    var caption by remember { mutableStateOf("") }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A locked session gets no click handler, so it cannot be opened for editing.
        Column(Modifier.fillMaxWidth().then(if (s.isLocked) Modifier else Modifier.clickable(onClick = onEdit))) {
            Row {
                Text("${s.sessionName} · ${s.recordDateDisplay.ifEmpty { s.recordDate }}", Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, color = BraretoNavy)
                if (s.isLocked) Text("Đã khóa", fontSize = 11.sp, color = BraretoMuted)
            }
            Text("Người ghi: ${s.recordedBy}", fontSize = 12.sp, color = BraretoMuted)
            // The colour follows the server's isSufficient flag rather than comparing
            // completenessPct with the minimum here.
            Text("Đầy đủ ${s.completenessPct}% (${s.filledCells}/${s.expectedCells} ô)", fontSize = 12.sp,
                color = if (s.isSufficient) BraretoEmerald else BraretoAmber)
            // The line shows when either value is present, so one side may read as an empty value
            // next to its unit.
            if (s.temperature.isNotEmpty() || s.humidity.isNotEmpty())
                Text("Nhiệt độ ${s.temperature}°C · Độ ẩm ${s.humidity}%", fontSize = 12.sp, color = BraretoSlate)
            if (s.notes.isNotEmpty()) Text("Ghi chú: ${s.notes}", fontSize = 12.sp, color = BraretoSlate)
            if (s.missingDataReason.isNotEmpty()) Text("Thiếu số liệu: ${s.missingDataReason}", fontSize = 12.sp, color = BraretoAmber)
            s.preview.forEach { Text("${it.label} · ${it.param}: ${it.value}", fontSize = 11.sp, color = BraretoMuted) }
        }
        s.mediaItems.forEach { m ->
            if (m.type == "IMAGE") AsyncImage(m.url, m.caption, Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop)
            Text("${MEDIA_LABELS[m.type] ?: m.type}: ${m.caption.ifEmpty { "(không chú thích)" }}", fontSize = 12.sp, color = BraretoSlate)
        }
        if (!upload) TextButton({ upload = true }) { Text("Tải tư liệu", color = BraretoTeal) }
        else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                MEDIA_LABELS.forEach { (k, label) -> FilterChip(type == k, { type = k }, { Text(label) }) }
            }
            OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Chú thích") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ upload = false }) { Text("Hủy") }
                // The caption is trimmed before onPick launches the picker. The form then closes
                // and clears the caption but keeps the chosen type for the next upload.
                Button({ onPick(type, caption.trim()); upload = false; caption = "" }) { Text("Chọn tệp") }
            }
        }
    }
}

/** Copies the picked file to a cache file and sends it with its MIME type, media type and caption. */
private suspend fun uploadPicked(
    context: Context, viewModel: MainViewModel, experimentId: Int, sessionId: Int, type: String, caption: String,
    uri: Uri, onDone: () -> Unit,
) {
    val resolver = context.contentResolver
    runCatching {
        // The display name comes from the provider. A failed or empty query falls back to the
        // Uri's last path segment after its final '/', and then to "tep".
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "tep"
        // The copy runs on the IO dispatcher so the main thread does not wait on the stream.
        val file = withContext(Dispatchers.IO) {
            // The millisecond prefix keeps two picks of a same-named file from overwriting each
            // other in the cache directory.
            File(context.cacheDir, "eln_${System.currentTimeMillis()}_$name").also { f ->
                resolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
            }
        }
        // The MIME type comes from the provider first, then is guessed from the file name's
        // extension, and defaults to application/octet-stream.
        val mime = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        // onDone is passed through so pending is cleared when the upload reports done.
        viewModel.uploadSessionMedia(experimentId, sessionId, file, mime, type, caption, onDone = onDone)
    }.onFailure { viewModel.emitToast("Không đọc được tệp đã chọn.") }
}
