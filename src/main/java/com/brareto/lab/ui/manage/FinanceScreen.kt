/*
 * The Tài chính & Quỹ sub-screen: loadFinanceSummary on open, then the totals, the funds with their
 * balances and the recent transactions, all as the server's display strings. Without canViewFinance
 * the loader's refusal is the only answer, and the screen stays empty.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoRed
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel

/**
 * Starts loadFinanceSummary once each time the screen enters composition, then draws from the
 * financeSummary flow, with financeLoading shown as a progress bar. Only the back bar and that bar
 * appear until the flow holds a summary; after that one lazy list shows the totals card, the funds
 * and the transactions, in that order. Amounts arrive as display strings and are not formatted
 * here, only given a sign and a color.
 */
@Composable
internal fun FinanceScreen(viewModel: MainViewModel, onBack: () -> Unit) {
    val finance by viewModel.financeSummary.collectAsState()
    val loading by viewModel.financeLoading.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadFinanceSummary() }
    Column(Modifier.fillMaxSize()) {
        ManageBackBar("Tài chính & Quỹ", onBack)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // If the flow already holds a summary, it is drawn while the reload runs; the return skips
        // the list only while the value is null.
        val f = finance ?: return@Column
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                ManageCard {
                    Text("Tổng số dư (${f.summary.fundCount} quỹ)", color = BraretoMuted, fontSize = 12.sp)
                    Text(f.summary.totalBalanceDisplay, color = BraretoTeal, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("Thu gần đây: ${f.summary.recentIncomeDisplay}", color = BraretoEmerald, fontSize = 13.sp)
                    Text("Chi gần đây: ${f.summary.recentExpenseDisplay}", color = BraretoRed, fontSize = 13.sp)
                }
            }
            item { Text("Quỹ", color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            // The f and t prefixes keep fund and transaction keys apart when their ids coincide.
            items(f.funds, key = { "f${it.id}" }, contentType = NullContentType) { fund ->
                ManageCard {
                    Row {
                        Text(fund.name, Modifier.weight(1f), color = BraretoNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(fund.balanceDisplay, color = BraretoTeal, fontSize = 14.sp)
                    }
                    // The description line appears only when it has non-blank text.
                    if (fund.description.isNotBlank()) Text(fund.description, color = BraretoMuted, fontSize = 12.sp)
                }
            }
            item { Text("Giao dịch gần đây", color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            items(f.transactions, key = { "t${it.id}" }, contentType = NullContentType) { t ->
                val income = t.type == "INCOME"
                ManageCard {
                    Row {
                        Text(t.title, Modifier.weight(1f), color = BraretoNavy, fontSize = 14.sp)
                        Text((if (income) "+" else "−") + t.amountDisplay, color = if (income) BraretoEmerald else BraretoRed, fontSize = 14.sp)
                    }
                    // Blank parts are dropped before joining, and a COMPLETED status contributes
                    // an empty string that is dropped too: date d, fund F, no project and a
                    // pending status give d · F · Chờ duyệt.
                    Text(listOf(t.date, t.fundName, t.projectName, if (t.status == "COMPLETED") "" else "Chờ duyệt")
                        .filter { it.isNotBlank() }.joinToString(" · "), color = BraretoMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
