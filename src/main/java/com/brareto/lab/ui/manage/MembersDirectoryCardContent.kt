/*
 * Renders one directory member as a row: a 44dp circular avatar or initial badge, a text column
 * that takes the remaining width, and trailing action icons. Every visible value is read from the
 * DirectoryMemberDto, and blank fields drop their element. Side effects happen only in click
 * handlers: dialing goes straight through the given Context, while starting a chat is handed back
 * to the caller through onStartChat with the member's id. Because it is a ColumnScope extension,
 * it can only be called inside a Column, such as a card body.
 */
package com.brareto.lab.ui.manage

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.brareto.lab.data.api.DirectoryMemberDto
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.ui.theme.BraretoTealLight
import java.util.Locale

/**
 * Card content for one member of the directory: avatar, name, role, e-mail,
 * and buttons to call the member or start a chat with them.
 */
@Composable
fun ColumnScope.MembersDirectoryCardContent(
    m: DirectoryMemberDto,
    context: Context,
    onStartChat: (Int) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // isNotBlank sends a whitespace-only URL to the initial badge too, so Coil is never asked
        // to load an empty model.
        if (m.avatarUrl.isNotBlank()) {
            // Crop scales the image to fill the whole 44dp square before the circle clip, so
            // non-square photos are not letterboxed.
            AsyncImage(
                model = m.avatarUrl,
                contentDescription = m.displayName,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No avatar: show the first letter of the name instead
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(BraretoTealLight),
                contentAlignment = Alignment.Center,
            ) {
                // An empty displayName gives an empty string from take(1), so the badge shows no
                // letter. Locale.ROOT keeps the case mapping the same on every device, so "i"
                // becomes "I" even under a Turkish locale.
                Text(
                    m.displayName.take(1).uppercase(Locale.ROOT),
                    color = BraretoTeal,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // weight(1f) gives this column only the width left after the avatar and buttons, which is
        // what makes the single-line ellipsis take effect instead of pushing the icons off screen.
        Column(Modifier.weight(1f)) {
            Text(
                m.displayName,
                color = BraretoNavy,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                m.roleLabel,
                color = BraretoTeal,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With no e-mail the card shows two text lines, so its height varies between members.
            if (m.email.isNotBlank()) {
                Text(
                    m.email,
                    color = BraretoMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // This row holds zero, one or two buttons: none when the phone is blank and the member is
        // the current user.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            if (m.phone.isNotBlank()) {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still has
                // to place the call, so no call permission is involved.
                IconButton(onClick = {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${m.phone}")))
                }) {
                    Icon(
                        Icons.Default.Call,
                        contentDescription = "Call",
                        tint = BraretoTeal,
                    )
                }
            }
            // No chat button for the current user
            if (!m.isMe) {
                // The id is passed up unchanged, and whatever opening a chat means is decided by
                // the caller.
                IconButton(onClick = { onStartChat(m.id) }) {
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Chat",
                        tint = BraretoTeal,
                    )
                }
            }
        }
    }
}
