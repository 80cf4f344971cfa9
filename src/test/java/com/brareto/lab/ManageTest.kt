/*
 * Drives the Quản lý tab as different users, covering sign-out, the background-reminder switch,
 * the test notification and battery state, notes, equipment usage logs, finance totals and
 * capability-gated tiles. Results are checked on screen, in the in-process server's data and
 * request log, and in Android state read through Robolectric shadows, SessionStore and
 * WorkManager. Snackbars cover the lower part of the tab, so scrollClick waits until no
 * live-region node is left before it scrolls and clicks.
 */
package com.brareto.lab

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.stubs.FundTxn
import com.brareto.lab.stubs.equipment
import com.brareto.lab.stubs.fundTxns
import com.brareto.lab.stubs.notes
import com.brareto.lab.stubs.usageLogs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class ManageTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun manage(user: String = "lead") { signIn(user); click("Quản lý") }
    /** Waits out any snackbar (and its exit) first: it covers the bottom of the tab, where the scrolled-to node lands. */
    private fun scrollClick(text: String) {
        // Snackbars are recognised by their live-region semantics, and the wait ends once none is
        // left.
        rule.waitUntil(10_000) { rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion)).fetchSemanticsNodes().isEmpty() }
        val node = waitFor(text).performScrollTo()
        // Moves Compose's test clock a second ahead so that pending animations finish before the
        // click lands.
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        node.performClick()
    }
    private fun absent(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    private fun session() = runBlocking { SessionStore(app).getSession() }
    private fun reminderWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("brareto_lab_reminder_sync").get().map { it.state }

    @Test fun signOutReturnsToTheFormAndForgetsTheSession() {
        manage("member")
        waitFor("Trần Thị Bình"); waitFor("member@brareto.lab"); waitFor("Phòng thí nghiệm Sinh học Phân tử")
        scrollClick("Đăng xuất")
        waitFor("Mật khẩu")
        // Sign-out revoked the token on the server, and no signed-in session remains on the
        // device.
        assertTrue(server.tokens.isEmpty())
        assertFalse(session().isLoggedIn)
        scenario!!.close()
        // A fresh launch still shows the form, so nothing restored the session.
        launch()
        waitFor("Mật khẩu")
    }

    @Test fun switchingRemindersOffCancelsTheBackgroundWorkAndOnSchedulesIt() {
        runBlocking { SessionStore(app).setRemindersEnabled(true) } // the preference outlives sign-out and tests
        manage()
        waitFor("Quyền thông báo: chưa cấp")
        waitFor("Thông báo chạy nền").assertIsOn()
        scrollClick("Thông báo chạy nền")
        waitFor("Đã tắt thông báo chạy nền.")
        waitFor("Thông báo chạy nền").assertIsOff()
        assertFalse(session().remindersEnabled)
        // all() is also true for an empty list, so this passes even if no work was ever enqueued.
        assertTrue(reminderWork().all { it == WorkInfo.State.CANCELLED })
        scrollClick("Thông báo chạy nền")
        waitFor("Đã bật đồng bộ thông báo tức thời khi đóng ứng dụng.")
        assertTrue(session().remindersEnabled)
        // Switching on left at least one run of the unique work unfinished.
        assertTrue(reminderWork().any { !it.isFinished })
        // Without the permission, switching on asks for it.
        scenario!!.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }
    }

    @Test fun theTestNotificationIsPostedAndTheBatteryStateShows() {
        // Granting the permission and the battery exemption up front makes both status lines show
        // their granted states.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        manage()
        waitFor("Quyền thông báo: đã cấp")
        waitFor("Tối ưu pin: đã bỏ qua cho ứng dụng")
        scrollClick("Gửi thông báo thử")
        // Reads every notification posted through the shadowed NotificationManager and matches on
        // the title extra.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "DN-EBR Lab · Thông báo hoạt động tốt!" })
    }

    @Test fun aNoteIsCreatedEditedPinnedAndDeleted() {
        manage("member")
        scrollClick("Ghi chú")
        waitFor("Lịch chạy PCR")
        assertTrue(absent("Đặt mua primer"))
        rule.onNodeWithContentDescription("Thêm ghi chú").performClick()
        click("Lưu")
        // Saving with an empty title is refused with a message, and the dialog stays open.
        waitFor("Tiêu đề ghi chú không được để trống.")
        field("Tiêu đề").performTextInput("Pha đệm PBS")
        field("Nội dung").performTextInput("500 ml cho tuần sau")
        click("Lưu")
        waitGone("Tiêu đề")
        waitFor("Pha đệm PBS")
        val note = server.data.notes.single { it.title == "Pha đệm PBS" }
        // The note belongs to user 2, the signed-in member.
        assertEquals(2, note.userId)
        click("Pha đệm PBS")
        field("Tiêu đề").performTextClearance()
        field("Tiêu đề").performTextInput("Pha đệm PBS 1X")
        click("Ghim ghi chú")
        click("Lưu")
        waitGone("Tiêu đề")
        waitFor("Pha đệm PBS 1X")
        // The same object fetched earlier now shows the edits, so the server changed the note in
        // place and kept its content.
        assertTrue(note.isPinned && note.title == "Pha đệm PBS 1X" && note.content == "500 ml cho tuần sau")
        // Pinned notes come first, so the first delete button is the pinned note's.
        rule.onAllNodesWithContentDescription("Xóa ghi chú")[0].performClick()
        waitGone("Pha đệm PBS 1X")
        assertTrue(server.data.notes.none { it.id == note.id })
        waitFor("Lịch chạy PCR")
    }

    @Test fun aUsageLogLowersTheStockAndABadOrTooLargeQuantityIsRefused() {
        manage("tech")
        scrollClick("Thiết bị & Lab")
        waitFor("Máy PCR Bio-Rad T100")
        field("Tìm thiết bị, hóa chất").performTextInput("ethanol")
        waitGone("Máy PCR Bio-Rad T100")
        click("Ghi sử dụng")
        val ethanol = server.data.equipment.single { it.name == "Ethanol 96%" }
        field("Mục đích").performTextInput("Lau bàn thao tác")
        // 0 breaks the positive-number rule and 9 exceeds the 5 L in stock. Neither attempt
        // changes the stock.
        for ((n, refusal) in listOf("0" to "Số lượng phải là một số dương.", "9" to "Số lượng vượt quá tồn kho (5 L).")) {
            field("Số lượng").performTextClearance()
            field("Số lượng").performTextInput(n)
            click("Ghi nhận")
            waitFor(refusal)
        }
        assertEquals(5.0, ethanol.quantity, 0.0)
        field("Số lượng").performTextClearance()
        // A comma decimal is accepted, and 5 − 3.2 leaves 1.8 L.
        field("Số lượng").performTextInput("3,2")
        click("Ghi nhận")
        waitFor("Tồn kho: 1.8 L") // kept as a decimal, not 1.7999999999999998
        assertEquals(1.8, ethanol.quantity, 0.0)
        assertEquals(3.2 to "Lau bàn thao tác", server.data.usageLogs.last().let { it.quantityUsed to it.purpose })
        // Ethanol is now under its threshold, as Agarose was already.
        waitFor("Sắp hết 2", substring = true)
    }

    @Test fun financeTotalsFollowTheData() {
        // Adds an INCOME and an EXPENSE transaction before sign-in, so every total below must
        // include them.
        server.data.fundTxns += FundTxn(900, 2, "Phân tích mẫu đất", "INCOME", amount = 2_000_000, date = "2025-05-20")
        server.data.fundTxns += FundTxn(901, 1, "Mua pipet", "EXPENSE", "PENDING", 1_000_000, "2025-05-21")
        manage()
        scrollClick("Tài chính & Quỹ")
        // 157.500.000 less 20.000.000 gives the 137.500.000 shown next.
        waitFor("157.500.000 đ")
        waitFor("20.000.000 đ")
        waitFor("137.500.000 đ")
        waitFor("Thu gần đây: 170.000.000 đ")
        waitFor("Chi gần đây: 12.500.000 đ")
        // The added expense is listed among the recent transactions.
        waitFor("Mua pipet")
    }

    @Test fun withoutCapabilitiesTilesHideAndFinanceIsRefusedWithoutAsking() {
        manage("tech")
        waitFor("Thiết bị & Lab")
        assertTrue(absent("Đề tài nghiên cứu") && absent("Sản phẩm học thuật"))
        scrollClick("Tài chính & Quỹ")
        waitFor("Bạn không có quyền truy cập Tài chính & Quỹ.")
        // The refusal comes from the client itself, because no logged request mentions finance.
        assertTrue(server.requests.none { "finance" in it })
    }

    @Test fun theServersFinanceRefusalShowsWhenTheCapabilityWasWithdrawn() {
        manage()
        val i = server.data.users.indexOfFirst { it.username == "lead" }
        // Removes can_view_finance from lead after sign-in, so the tile is still there and the
        // refusal comes from the server.
        server.data.users[i] = server.data.users[i].let { it.copy(capabilities = it.capabilities - "can_view_finance") }
        scrollClick("Tài chính & Quỹ")
        waitFor("Bạn không có quyền xem Tài chính & Quỹ.")
    }
}
