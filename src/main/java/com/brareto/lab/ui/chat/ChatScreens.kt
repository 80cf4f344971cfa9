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
