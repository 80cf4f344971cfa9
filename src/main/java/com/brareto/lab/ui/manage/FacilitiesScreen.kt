/*
 * The Thiết bị & Lab sub-screen: the overview from loadFacilities (summary, search and category,
 * the equipment with its stock, the user's allocations and recent usage logs). Each equipment card
 * offers a usage log (quantity, purpose, notes) sent through logFacilityUsage.
 */
package com.brareto.lab.ui.manage

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.data.api.EquipmentItemDto
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoRed
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * Keeps three pieces of screen state: the search text and category chip, which drive
 * loadFacilities through a debounced effect, and the equipment being logged, which swaps the list
 * for UsageForm until the view model's success callback clears it. The facilitiesLoading and
 * taskUpdating flags share one progress bar, and taskUpdating also disables the form's submit
 * button. Each chip pairs the category code sent to loadFacilities with its label; the first
 * chip's code equals the initial category value, so that chip starts selected.
 */
private val categories = listOf("" to "Tất cả", "DEVICE" to "Thiết bị", "CHEMICAL" to "Hóa chất")

/** 12.0 shows as "12", 0.5 as "0.5". */
private fun qty(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

@Composable
internal fun FacilitiesScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val overview by viewModel.facilities.collectAsState()
    val loading by viewModel.facilitiesLoading.collectAsState()
    val busy by viewModel.taskUpdating.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    var category by rememberSaveable { mutableStateOf("") }
    var logging by remember { mutableStateOf<EquipmentItemDto?>(null) }
    // Enabled only while the form is open, so back closes the form and returns to the list; with
    // no equipment selected, back goes to whatever handler sits above this screen.
    BackHandler(logging != null) { logging = null }
    // Keyed on both values, so each change cancels the running effect and starts a new one: three
    // letters typed within 300 ms leave only the last text to reach loadFacilities. An empty query
    // skips the wait, so the first load and a cleared search go out at once.
    LaunchedEffect(q, category) { if (q.isNotEmpty()) delay(300); viewModel.loadFacilities(q, category) }
    Column(Modifier.fillMaxSize().imePadding()) {
        ManageBackBar("Thiết bị & Lab", onBack)
        if (loading || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // UsageForm returns Unit, so let yields a non-null value and the elvis draws the list only
        // when nothing is being logged. The form's three strings go to logFacilityUsage as typed;
        // the trailing lambda clears logging and returns to the list whenever the view model
        // invokes it.
        logging?.let { eq -> UsageForm(eq, busy, { logging = null }) { n, p, notes -> viewModel.logFacilityUsage(eq.id, n, p, notes) { logging = null } } }
            ?: LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The header item is added before the null check below, so the search field and
                // chips show even before the first overview arrives.
                item {
                    overview?.summary?.let { s ->
                        Text("Tổng ${s.total} · Thiết bị ${s.devices} · Hóa chất ${s.chemicals} · Sắp hết ${s.lowStock} · Tôi đang giữ ${s.myAllocations}",
                            color = BraretoMuted, fontSize = 12.sp)
                    }
                    OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Tìm thiết bị, hóa chất") })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the selected chip sets the same code again, so a chip cannot be
                        // turned off; only another chip changes the filter.
                        categories.forEach { (k, label) -> FilterChip(category == k, { category = k }, { Text(label) }) }
                    }
                }
                // Ends the builder while the overview is still null, leaving only the header item.
                val o = overview ?: return@LazyColumn
                if (o.equipments.isEmpty()) item { Text("Không có thiết bị phù hợp.", color = BraretoMuted) }
                // Each list's keys carry their own letter prefix, so equipment 5, allocation 5 and
                // log 5 become e5, a5 and l5 and stay unique within this one LazyColumn.
                items(o.equipments, key = { "e${it.id}" }, contentType = NullContentType) { e ->
                    ManageCard {
                        Text(e.name, color = BraretoNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("${e.sku} · ${e.categoryLabel} · ${e.location}", color = BraretoMuted, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Tồn kho: ${qty(e.quantity)} ${e.unit}", color = BraretoNavy, fontSize = 13.sp)
                            if (e.isLowStock) Text("Sắp hết", color = BraretoRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                        // Sets logging, which replaces the whole list with the form for this item.
                        TextButton(onClick = { logging = e }) { Text("Ghi sử dụng", color = BraretoTeal) }
                    }
                }
                if (o.myAllocations.isNotEmpty()) item { Heading("Tôi đang giữ") }
                items(o.myAllocations, key = { "a${it.id}" }, contentType = NullContentType) { a ->
                    ManageCard {
                        Text(a.equipmentName, color = BraretoNavy, fontSize = 14.sp)
                        Text("${qty(a.quantity)} ${a.unit} · ${a.allocatedDate} · ${a.purpose}", color = BraretoMuted, fontSize = 12.sp)
                    }
                }
                if (o.recentLogs.isNotEmpty()) item { Heading("Nhật ký sử dụng gần đây") }
                items(o.recentLogs, key = { "l${it.id}" }, contentType = NullContentType) { l ->
                    ManageCard {
                        Text(l.equipmentName, color = BraretoNavy, fontSize = 14.sp)
                        // Used quantities get a leading minus sign, e.g. 0.5 is drawn as −0.5
                        // followed by the unit.
                        Text("−${qty(l.quantityUsed)} ${l.unit} · ${l.useDate} · ${l.purpose}", color = BraretoMuted, fontSize = 12.sp)
                    }
                }
            }
    }
}

@Composable
private fun Heading(text: String) = Text(text, color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)

/**
 * The three fields use rememberSaveable without keys; the form leaves composition when logging is
 * cleared, so the next opening starts with empty fields.
 */
@Composable
private fun UsageForm(eq: EquipmentItemDto, busy: Boolean, cancel: () -> Unit, send: (String, String, String) -> Unit) {
    var n by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    Column(Modifier.padding(16.dp)) {
        ManageCard {
            Text("Ghi sử dụng: ${eq.name}", color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Tồn kho: ${qty(eq.quantity)} ${eq.unit}", color = BraretoMuted, fontSize = 12.sp)
            // The decimal keyboard only changes the input method; the field still accepts any
            // text, and nothing here checks it.
            OutlinedTextField(n, { n = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Số lượng") }, suffix = { Text(eq.unit) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            OutlinedTextField(purpose, { purpose = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Mục đích") })
            OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Ghi chú") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Disabled while taskUpdating is set, so a second tap cannot send while a request
                // is in flight.
                Button(onClick = { send(n, purpose, notes) }, enabled = !busy) { Text("Ghi nhận") }
                TextButton(onClick = cancel) { Text("Hủy") }
            }
        }
    }
}
