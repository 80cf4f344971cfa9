/*
 * ELN quick entry: one session's record date, name, temperature, humidity, notes, missing-data reason and one
 * field per treatment × replicate × main parameter, prefilled from the session being edited or from a kept
 * draft. Saving goes through quickSaveSession (which keeps the request as an offline draft when the server
 * cannot be reached) and returns to the detail on success; "Lưu nháp" keeps it on the phone (saveLocalDraftNow).
 */
package com.brareto.lab.ui.eln

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brareto.lab.SubScreen
import com.brareto.lab.data.api.ElnDetailResponse
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel

@Composable
internal fun ElnQuickEntryScreen(viewModel: MainViewModel, s: SubScreen.ElnQuickEntry, openSub: (SubScreen) -> Unit) {
    // Every exit from this screen goes to the detail of the same experiment: the system back, the
    // arrow and a successful save. It never pops to whatever screen came before.
    val back = { openSub(SubScreen.ElnDetail(s.experimentId)) }
    BackHandler(onBack = back)
    val detail by viewModel.elnDetail.collectAsState()
    // elnDetail may still hold the response for another experiment from an earlier screen. The id
    // check keeps the form from being prefilled with that experiment's treatments and parameters.
    val d = detail?.takeIf { it.experiment.id == s.experimentId }
    if (d == null) {
        // The effect is keyed on experimentId, so the load starts once per experiment while the
        // detail is missing, not on every recomposition of the spinner.
        LaunchedEffect(s.experimentId) { viewModel.loadExperimentDetail(s.experimentId) }
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = BraretoTeal) }
    } else key(s) { QuickEntryForm(viewModel, s, d, back) }
}

/**
 * Every field below is remembered once, at first composition. The caller wraps this in key(s), so
 * opening another session or draft (a new SubScreen value) discards the old state and prefills
 * again.
 */
@Composable
private fun QuickEntryForm(viewModel: MainViewModel, s: SubScreen.ElnQuickEntry, d: ElnDetailResponse, back: () -> Unit) {
    val saving by viewModel.elnSaving.collectAsState()
    val ed = s.editingSession
    val dr = s.draft
    // Prefill order is the kept draft, then the session being edited, then the server defaults.
    // For a brand-new session (both null) the date is todayIso and the name is suggestedNextName.
    // A null draft field falls through to the edited session's value.
    var date by remember { mutableStateOf(dr?.recordDate ?: ed?.recordDate ?: d.experiment.todayIso) }
    var name by remember { mutableStateOf(dr?.sessionName ?: ed?.sessionName ?: d.experiment.suggestedNextName) }
    // For a new session, temperature, humidity, notes and reason start as empty strings through
    // orEmpty, never null.
    var temp by remember { mutableStateOf(dr?.temperature ?: ed?.temperature.orEmpty()) }
    var humidity by remember { mutableStateOf(dr?.humidity ?: ed?.humidity.orEmpty()) }
    var notes by remember { mutableStateOf(dr?.notes ?: ed?.notes.orEmpty()) }
    var reason by remember { mutableStateOf(dr?.missingDataReason ?: ed?.missingDataReason.orEmpty()) }
    // The map is copied from the draft or the session only once. Typing updates this map alone,
    // and each write recomposes only the fields that read that key.
    val values = remember { mutableStateMapOf<String, String>().apply { putAll(dr?.values ?: ed?.values.orEmpty()) } }
    // request() is built at click time, so it takes the current field values. The session id comes
    // from the edited session first, then from the draft; it is null for a new session. Every text
    // is trimmed before sending.
    fun request() = ElnQuickSaveRequest(
        sessionId = ed?.id ?: dr?.sessionId, recordDate = date.trim(), sessionName = name.trim(),
        temperature = temp.trim(), humidity = humidity.trim(), notes = notes.trim(), missingDataReason = reason.trim(),
        // values keys are "treatmentId:replicate:parameterId" (e.g. "11:2:101": treatment 11, replicate 2,
        // parameter 101), as stubs/ElnRoutes.kt reads them; blank cells are left out.
        values = values.filterValues { it.isNotBlank() }.mapValues { it.value.trim() },
    )
    // imePadding shrinks the scrollable column by the keyboard height, so the lower cells can
    // still be scrolled into view while typing.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại", tint = BraretoNavy) }
            Text(if (ed != null) "Sửa ${ed.sessionName}" else "Nhập nhanh đợt đo", style = MaterialTheme.typography.titleLarge)
        }
        Text("${d.experiment.code} · ${d.experiment.title}", color = BraretoMuted)
        field("Ngày ghi (yyyy-MM-dd)", date) { date = it }
        field("Tên đợt đo", name) { name = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            field("Nhiệt độ (°C)", temp, Modifier.weight(1f), true) { temp = it }
            field("Độ ẩm (%)", humidity, Modifier.weight(1f), true) { humidity = it }
        }
        // There is one field per treatment, replicate and main parameter. For example, 2
        // treatments with 3 replicates and 4 parameters give 24 fields. A replicatesCount of 0
        // gives an empty range, so only the treatment header shows.
        d.treatments.forEach { t ->
            Text("${t.code} · ${t.name}", fontWeight = FontWeight.Bold, color = BraretoTeal)
            (1..t.replicatesCount).forEach { r ->
                d.mainParameters.forEach { p ->
                    val k = "${t.id}:$r:${p.id}"
                    // A label reads like "T1-R2 Height (cm)"; the unit is added only when it is
                    // non-empty. NUMERIC parameters get a decimal keyboard, but the field still
                    // accepts any text.
                    field("${t.code}-R$r ${p.name}${if (p.unit.isNotEmpty()) " (${p.unit})" else ""}", values[k].orEmpty(),
                        number = p.paramType == "NUMERIC") { values[k] = it }
                }
            }
        }
        field("Ghi chú", notes) { notes = it }
        field("Lý do thiếu số liệu", reason) { reason = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keeping a draft neither waits for saving nor leaves the screen, so the user can keep
            // typing afterwards.
            OutlinedButton({ viewModel.saveLocalDraftNow(s.experimentId, request()) }) { Text("Lưu nháp") }
            // The button is off while elnSaving is true, so a second tap cannot send the same
            // session twice. back() runs only inside the callback handed to quickSaveSession, so
            // the form stays open until that callback fires.
            Button({ viewModel.quickSaveSession(s.experimentId, request()) { back() } }, enabled = !saving) { Text("Lưu đợt đo") }
        }
    }
}

/**
 * Only the field labelled "Ghi chú" (notes) is multi-line, and it is matched by its label text, so
 * renaming that label makes notes single-line. The decimal keyboard is only an input hint and does
 * not restrict the text.
 */
@Composable
private fun field(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), number: Boolean = false, set: (String) -> Unit) =
    OutlinedTextField(value, set, modifier, singleLine = label != "Ghi chú", label = { Text(label) },
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default)
