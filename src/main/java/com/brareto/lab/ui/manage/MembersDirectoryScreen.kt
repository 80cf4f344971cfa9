/*
 * SubScreen.MembersDirectory: the lab's members, searched on the server as the query changes, one card each
 * drawn by MembersDirectoryCardContent. Its chat button starts (or finds) the direct conversation and hands
 * its id and title to onOpenConversation.
 */
package com.brareto.lab.ui.manage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoSurface
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.viewmodel.MainViewModel

/**
 * Runs loadMembersDirectory for the current query on entry and after every change to it, and lists
 * the directoryMembers flow, with directoryLoading shown as a progress bar. The header row and
 * search field are drawn here rather than through ManageBackBar, with the status-bar inset on the
 * outer column. Each card hands its contents and actions to MembersDirectoryCardContent, passing
 * the Android context and a callback that forwards the chosen value, together with
 * onOpenConversation, to startDirectMessage.
 */
@Composable
internal fun MembersDirectoryScreen(viewModel: MainViewModel, onBack: () -> Unit, onOpenConversation: (Int, String) -> Unit) {
    val members by viewModel.directoryMembers.collectAsState()
    val loading by viewModel.directoryLoading.collectAsState()
    // Saved across recreation, so a recreated screen reloads with the same query.
    var q by rememberSaveable { mutableStateOf("") }
    val context = LocalContext.current
    // There is no delay here: each keystroke changes q and restarts the effect, so typing abc
    // starts a load for a, for ab and for abc.
    LaunchedEffect(q) { viewModel.loadMembersDirectory(q) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại", tint = BraretoNavy) }
            Text("Danh bạ thành viên", color = BraretoNavy, style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), singleLine = true,
            label = { Text("Tìm theo tên, vai trò, e-mail") },
            leadingIcon = { Icon(Icons.Rounded.Search, null, tint = BraretoTeal) },
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp), color = BraretoTeal)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shown only when the list is empty and no load is running, so the message does not
            // appear while a search is still under way.
            if (members.isEmpty() && !loading) item {
                Text("Không tìm thấy thành viên.", Modifier.padding(8.dp), color = BraretoMuted, fontSize = 13.sp)
            }
            // Members are keyed by their raw id; this list is the only one in the LazyColumn, so
            // no prefix is needed.
            items(members, key = { it.id }) { m ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = BraretoSurface)) {
                    MembersDirectoryCardContent(m, context) { viewModel.startDirectMessage(it, onOpenConversation) }
                }
            }
        }
    }
}
