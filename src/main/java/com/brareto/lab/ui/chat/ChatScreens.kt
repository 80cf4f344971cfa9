/*
 * Builds the chat screens' reusable Compose pieces as private top-level composable lambdas: icons,
 * placeholder texts and an empty-state card, ready to hand to slot parameters such as a
 * placeholder, leading icon or item content. Each lambda is created once, so every caller gets the
 * same instance on every recomposition. EmptyChatCard nests EmptyChatText inside a bordered
 * surface.
 */
package com.brareto.lab.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brareto.lab.ui.theme.BraretoBorder
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoSurface
import com.brareto.lab.ui.theme.BraretoTeal

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.brareto.lab.data.api.ChatMessageDto
import com.brareto.lab.data.api.ConversationItemDto
import com.brareto.lab.ui.theme.BraretoHeroGradient
import com.brareto.lab.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.delay

/**
 * White tint, unlike RefreshIconMuted below, which shows the same icon and description in the
 * muted colour.
 */
private val RefreshIcon = @Composable {
    Icon(Icons.Rounded.Refresh, "Làm mới", tint = Color.White)
}

private val ChannelSearchPlaceholderText = @Composable {
    Text("Tìm kênh dự án hoặc thành viên...", color = BraretoMuted, fontSize = 14.sp)
}

/**
 * A null content description marks this icon as decorative, so accessibility services skip it.
 */
private val SearchIcon = @Composable {
    Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), tint = BraretoTeal)
}

/**
 * No tint is given, so the icon takes the surrounding content colour.
 */
private val CloseIcon = @Composable {
    Icon(Icons.Rounded.Close, "Xóa", Modifier.size(18.dp))
}

private val BackIcon = @Composable {
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại", tint = BraretoNavy)
}

private val RefreshIconMuted = @Composable {
    Icon(Icons.Rounded.Refresh, "Làm mới", tint = BraretoMuted)
}

private val SendImageIcon = @Composable {
    Icon(Icons.Rounded.AddPhotoAlternate, "Gửi ảnh", Modifier.size(24.dp), tint = BraretoTeal)
}

private val MessagePlaceholderText = @Composable {
    Text("Nhắn tin trao đổi...", color = BraretoMuted, fontSize = 14.sp)
}

private val EmptyChatText = @Composable {
    Text(
        "Chưa có tin nhắn. Hãy gửi lời chào tới nhóm!",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = BraretoMuted,
        fontSize = 13.sp,
    )
}

/**
 * The LazyItemScope receiver lets this lambda be passed straight in as a lazy list item's content,
 * though the body never uses the scope.
 */
private val EmptyChatCard: @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        // EmptyChatText is passed as the content slot, so no new lambda is made, and its own
        // padding provides the space inside the 14dp rounded border.
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = BraretoSurface,
            border = BorderStroke(1.dp, BraretoBorder),
            content = EmptyChatText,
        )
    }
}

/** "2025-03-03T09:15:00" → "03/03 09:15"; anything shorter is shown as it is. */
private fun shortTime(s: String) = if (s.length >= 16) "${s.substring(8, 10)}/${s.substring(5, 7)} ${s.substring(11, 16)}" else s

/**
 * Tab 2 (Tin nhắn): the conversation list, or the thread of [open] (id, title) when one is open.
 * [onOpen] sets the open conversation; null returns to the list.
 */
@Composable
internal fun ChatTab(viewModel: MainViewModel, open: Pair<Int, String>?, onOpen: (Pair<Int, String>?) -> Unit) {
    if (open == null) ConversationList(viewModel, onOpen) else ChatThread(viewModel, open.first, open.second) { onOpen(null) }
}

@Composable
private fun ConversationList(viewModel: MainViewModel, onOpen: (Pair<Int, String>) -> Unit) {
    val conversations by viewModel.conversations.collectAsState()
    val loading by viewModel.chatLoading.collectAsState()
    var q by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadConversations() }
    val shown = conversations.filter { q.isBlank() || it.title.contains(q.trim(), true) || it.lastSender.contains(q.trim(), true) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(BraretoHeroGradient).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Tin nhắn", Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { viewModel.loadConversations() }, content = RefreshIcon)
        }
        OutlinedTextField(
            q, { q = it }, Modifier.fillMaxWidth().padding(12.dp), singleLine = true,
            placeholder = ChannelSearchPlaceholderText, leadingIcon = SearchIcon,
            trailingIcon = if (q.isEmpty()) null else { { IconButton(onClick = { q = "" }, content = CloseIcon) } },
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BraretoTeal)
        LazyColumn(Modifier.fillMaxSize()) {
            if (shown.isEmpty() && !loading) item {
                Text("Không có cuộc trò chuyện nào.", Modifier.padding(16.dp), color = BraretoMuted, fontSize = 13.sp)
            }
            items(shown, key = { it.id }) { c -> ConversationRow(c) { onOpen(c.id to c.title) } }
        }
    }
}

@Composable
private fun ConversationRow(c: ConversationItemDto, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(c.title, color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                if (c.lastSender.isBlank()) c.lastMessage else "${c.lastSender}: ${c.lastMessage}",
                color = BraretoMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(shortTime(c.lastMessageAt), color = BraretoMuted, fontSize = 11.sp)
            if (c.unreadCount > 0) Badge(containerColor = BraretoTeal, contentColor = Color.White) { Text("${c.unreadCount}") }
        }
    }
    HorizontalDivider(color = BraretoBorder)
}

/** One conversation: reloads quietly every few seconds while open; sends text, or an image picked by the system picker. */
@Composable
private fun ChatThread(viewModel: MainViewModel, id: Int, title: String, onBack: () -> Unit) {
    val messages by viewModel.activeMessages.collectAsState()
    val loading by viewModel.chatLoading.collectAsState()
    val sending by viewModel.chatSending.collectAsState()
    var text by rememberSaveable(id) { mutableStateOf("") }
    val context = LocalContext.current
    val listState = rememberLazyListState()
    BackHandler(onBack = onBack)
    LaunchedEffect(id) {
        viewModel.loadChatMessages(id)
        while (true) {
            delay(5_000)
            viewModel.loadChatMessages(id, silent = true)
        }
    }
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex) }
    // The picked image is copied to the cache, as sendChatImage uploads a file.
    val picker = rememberLauncherForActivityResult(PickVisualMedia()) { uri: Uri? ->
        if (uri != null) {
            val type = context.contentResolver.getType(uri) ?: "image/jpeg"
            val file = File(context.cacheDir, "chat_${System.currentTimeMillis()}.${type.substringAfter('/')}")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            viewModel.sendChatImage(id, text, file, type) { text = "" }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(BraretoSurface).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = BackIcon)
            Text(title, Modifier.weight(1f), color = BraretoNavy, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            IconButton(onClick = { viewModel.loadChatMessages(id) }, content = RefreshIconMuted)
        }
        HorizontalDivider(color = BraretoBorder)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = BraretoTeal)
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), state = listState,
            contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (messages.isEmpty() && !loading) item(content = EmptyChatCard)
            items(messages, key = { it.id }) { MessageBubble(it) }
        }
        Row(Modifier.fillMaxWidth().background(BraretoSurface).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(
                onClick = { picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageOnly)) },
                enabled = !sending, content = SendImageIcon,
            )
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = MessagePlaceholderText, maxLines = 4)
            IconButton(onClick = { viewModel.sendChatMessage(id, text) { text = "" } }, enabled = !sending) {
                Icon(Icons.AutoMirrored.Rounded.Send, "Gửi", tint = BraretoTeal)
            }
        }
    }
}

/** Mine on the right in teal, others' on the left with the sender's name. */
@Composable
private fun MessageBubble(m: ChatMessageDto) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (m.isMine) Alignment.End else Alignment.Start) {
        if (!m.isMine) Text(m.senderName, color = BraretoTeal, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Surface(
            Modifier.widthIn(max = 280.dp), shape = RoundedCornerShape(14.dp),
            color = if (m.isMine) BraretoTeal else BraretoSurface,
            border = if (m.isMine) null else BorderStroke(1.dp, BraretoBorder),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (m.imageUrl.isNotBlank()) AsyncImage(
                    m.imageUrl, "Ảnh", Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop,
                )
                if (m.content.isNotBlank()) Text(m.content, color = if (m.isMine) Color.White else BraretoNavy, fontSize = 14.sp)
            }
        }
        Text(shortTime(m.createdAt), color = BraretoMuted, fontSize = 10.sp)
    }
}
