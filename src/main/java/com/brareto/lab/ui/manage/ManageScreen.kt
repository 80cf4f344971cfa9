/*
 * The Quản lý tab: the signed-in profile, one tile per sub-screen the session's capabilities allow
 * (gated as the view model's loaders gate them), the background-reminder settings and sign-out.
 * Also the back bar the manage sub-screens share.
 */
package com.brareto.lab.ui.manage

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Inventory2
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.automirrored.rounded.StickyNote2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brareto.lab.SubScreen
import com.brareto.lab.ui.theme.BraretoAmber
import com.brareto.lab.ui.theme.BraretoAmberSoft
import com.brareto.lab.ui.theme.BraretoBg
import com.brareto.lab.ui.theme.BraretoBlue
import com.brareto.lab.ui.theme.BraretoBlueSoft
import com.brareto.lab.ui.theme.BraretoEmerald
import com.brareto.lab.ui.theme.BraretoEmeraldSoft
import com.brareto.lab.ui.theme.BraretoMuted
import com.brareto.lab.ui.theme.BraretoNavy
import com.brareto.lab.ui.theme.BraretoPurple
import com.brareto.lab.ui.theme.BraretoPurpleSoft
import com.brareto.lab.ui.theme.BraretoRed
import com.brareto.lab.ui.theme.BraretoSlate
import com.brareto.lab.ui.theme.BraretoSurface
import com.brareto.lab.ui.theme.BraretoTeal
import com.brareto.lab.ui.theme.BraretoTealLight
import com.brareto.lab.viewmodel.MainViewModel
import com.brareto.lab.worker.NotificationHelper

/**
 * Reads the session flow for the profile card, the capability flags and the reminder switch. It
 * builds the tile list with listOfNotNull, where takeIf turns each disallowed tile into null so
 * that it drops out; finance and the directory are always listed. A tapped tile passes its
 * SubScreen to openSub. The notification section keeps the permission state locally, asks for
 * POST_NOTIFICATIONS when the switch is turned on and writes the choice through
 * setBackgroundRemindersEnabled. ManageCard and ManageBackBar give the sub-screens a common card
 * and title row.
 */
@Composable
internal fun ManageTab(viewModel: MainViewModel, openSub: (SubScreen) -> Unit) {
    val session by viewModel.session.collectAsState()
    val caps = session.capabilities
    val context = LocalContext.current
    // Read once when the tab enters composition and afterwards changed only by the permission
    // dialog's result; a change made in system settings shows only after the tab is composed
    // again.
    var notifGranted by remember { mutableStateOf(NotificationHelper.hasNotificationPermission(context)) }
    // The dialog's result, true or false, replaces the stored flag, which recolors the permission
    // line below.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { notifGranted = it }
    // Also read once on entry; nothing on this tab refreshes it.
    val batteryIgnored = remember { NotificationHelper.isBatteryOptimizationIgnored(context) }
    // Finance and the directory have no silent gate in their loaders: the finance loader shows its refusal.
    val tiles = listOfNotNull(
        (ManageTile("research", "Đề tài nghiên cứu", "Tiến độ đề tài và sản phẩm", Icons.Rounded.Science, BraretoTeal, BraretoTealLight)
            to SubScreen.ResearchProjects).takeIf { caps.canViewResearchProjects },
        (ManageTile("academic", "Sản phẩm học thuật", "Bài báo, bản thảo, sở hữu trí tuệ", Icons.AutoMirrored.Rounded.MenuBook, BraretoPurple, BraretoPurpleSoft)
            to SubScreen.AcademicOutputs).takeIf { caps.canViewPublications },
        (ManageTile("facilities", "Thiết bị & Lab", "Kho thiết bị, hóa chất, nhật ký sử dụng", Icons.Rounded.Inventory2, BraretoBlue, BraretoBlueSoft)
            to SubScreen.Facilities).takeIf { caps.canViewFacilities },
        ManageTile("finance", "Tài chính & Quỹ", "Số dư quỹ và giao dịch gần đây", Icons.Rounded.AccountBalanceWallet, BraretoEmerald, BraretoEmeraldSoft)
            to SubScreen.FinanceSummary,
        (ManageTile("notes", "Ghi chú", "Ghi chú cá nhân", Icons.AutoMirrored.Rounded.StickyNote2, BraretoAmber, BraretoAmberSoft)
            to SubScreen.Notes).takeIf { caps.canViewNotes },
        ManageTile("members", "Danh bạ thành viên", "Liên hệ, gọi điện, nhắn tin", Icons.Rounded.Groups, BraretoSlate, BraretoBg)
            to SubScreen.MembersDirectory,
    )
    // The whole tab scrolls as one column, with the padding applied inside the scroll area.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ManageCard {
            Text(session.fullName, color = BraretoNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(session.roleLabel, color = BraretoTeal, fontSize = 13.sp)
            Text(session.email, color = BraretoMuted, fontSize = 13.sp)
            Text(session.orgName, color = BraretoMuted, fontSize = 13.sp)
        }
        // Each pair destructures into the tile's look and its destination; the whole card is the
        // click target.
        tiles.forEach { (t, dest) ->
            Card(
                Modifier.fillMaxWidth().clickable { openSub(dest) }, shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = BraretoSurface)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A 40dp rounded box in the tile's bg color holds the icon tinted with its
                    // accent; the icon has no content description, and the title text carries the
                    // meaning.
                    Box(Modifier.size(40.dp).background(t.bg, RoundedCornerShape(10.dp)), Alignment.Center) {
                        Icon(t.icon, null, tint = t.accent)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(t.title, color = BraretoNavy, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(t.subtitle, color = BraretoMuted, fontSize = 12.sp)
                    }
                    // The badge text is drawn only when the tile has one.
                    t.badge?.let { Text(it, color = t.accent, fontWeight = FontWeight.Bold) }
                }
            }
        }
        ManageCard {
            Text("Thông báo", color = BraretoNavy, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The whole row is the toggle and the Switch below has no handler, so one tap anywhere
            // flips it and accessibility sees a single switch. The new value is saved right away;
            // the permission request runs beside it and does not block or undo the setting if it
            // is refused.
            Row(
                Modifier.fillMaxWidth().toggleable(session.remindersEnabled, role = Role.Switch) { on ->
                    if (on && !notifGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    viewModel.setBackgroundRemindersEnabled(on)
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Thông báo chạy nền", color = BraretoNavy, fontSize = 14.sp)
                    Text("Nhận tin nhắn và nhắc ELN khi đã đóng ứng dụng", color = BraretoMuted, fontSize = 12.sp)
                }
                // Shows session.remindersEnabled, so the switch moves only once the view model
                // publishes the new session.
                Switch(session.remindersEnabled, null)
            }
            Text(
                if (notifGranted) "Quyền thông báo: đã cấp" else "Quyền thông báo: chưa cấp",
                color = if (notifGranted) BraretoEmerald else BraretoRed, fontSize = 12.sp
            )
            // Only describes the battery state read on entry; nothing here changes it.
            Text(
                if (batteryIgnored) "Tối ưu pin: đã bỏ qua cho ứng dụng" else "Tối ưu pin: đang bật, thông báo nền có thể đến chậm",
                color = if (batteryIgnored) BraretoEmerald else BraretoAmber, fontSize = 12.sp
            )
            OutlinedButton(onClick = { NotificationHelper.showTestNotification(context) }) { Text("Gửi thông báo thử") }
        }
        // Calls logout directly, with no confirmation step.
        OutlinedButton(onClick = viewModel::logout, Modifier.fillMaxWidth()) {
            Icon(Icons.AutoMirrored.Rounded.Logout, null, tint = BraretoRed)
            Text("Đăng xuất", Modifier.padding(start = 8.dp), color = BraretoRed)
        }
    }
}

/**
 * The full-width card shared by the manage screens: surface color, 14dp corners and a column with
 * 6dp between children, so callers pass plain content.
 */
@Composable
internal fun ManageCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = BraretoSurface)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

/** The title row of a manage sub-screen: back arrow, title, then any actions. */
@Composable
internal fun ManageBackBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    // statusBarsPadding is applied here, so sub-screens that use this bar need no top inset of
    // their own.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Quay lại") }
        // The title takes all remaining width, which pushes the actions to the end of the row.
        Text(title, Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleLarge)
        actions()
    }
}
