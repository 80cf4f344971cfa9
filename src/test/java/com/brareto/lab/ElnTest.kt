/*
 * Covers the lab-notebook screens: the experiment list with its search, due-only filter and scope,
 * the TN-001 detail with saved measurement sessions, offline drafts kept in SessionStore, file
 * uploads and reminders. Each test drives the UI, then checks the server's stored sessions, media
 * or reminders, or the draft stored on the device. The 2400dp tall screen qualifier gives the long
 * forms room. Every test starts with no draft for experiment 1.
 */
package com.brareto.lab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.stubs.elnMedia
import com.brareto.lab.stubs.elnSessions
import com.brareto.lab.stubs.reminders
import com.brareto.lab.viewmodel.MainViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h2400dp")
class ElnTest : AppTest() {
    private val store get() = SessionStore(ApplicationProvider.getApplicationContext())
    private val cell = "T1-R1 Nồng độ DNA (ng/µL)"

    /**
     * Clears any draft for experiment 1 before each test, so no test is offered a draft left
     * behind by another.
     */
    @Before fun noDraft() = runBlocking { store.clearOfflineDraft(1) }

    private fun absent(text: String) = assertTrue(rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())
    private fun openTn001() { click("TN-001"); waitFor("T1 · Lá non · 2 lần lặp") }
    private fun back() = rule.onNodeWithContentDescription("Quay lại").performClick()

    @Test fun listFiltersBySearchDueOnlyAndScope() {
        signIn()
        // The default scope lists only the user's own experiments: two in total, one of them due.
        waitFor("Tổng: 2 · Cần nhập: 1"); waitFor("TN-003"); absent("TN-002")
        click("Tất cả")
        // "All" adds TN-002, which raises the counts to three in total and two due.
        waitFor("Tổng: 3 · Cần nhập: 2"); waitFor("TN-002"); waitFor("Cần nhập hôm nay")
        field("Tìm thí nghiệm").performTextInput("pcr")
        waitGone("TN-001"); waitFor("TN-003"); absent("TN-002")
        field("Tìm thí nghiệm").performTextClearance()
        waitFor("TN-001")
        click("Chỉ thí nghiệm cần nhập")
        // The due-only filter hides TN-003 and shows the overdue label.
        waitGone("TN-003"); waitFor("TN-001"); waitFor("TN-002"); waitFor("Quá hạn", substring = true)
    }

    @Test fun scopeAllFallsBackToMineWithoutTheCapability() {
        signIn("member")
        waitFor("TN-001"); absent("Tất cả"); absent("TN-002"); absent("Nhắc nhập liệu")
        val n = server.requests.size
        lateinit var vm: MainViewModel
        // Asks for scope "all" straight through the view model, bypassing the chip that is hidden
        // for this user, to test the view model's own fallback.
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java]; vm.loadExperiments(scope = "all") }
        // Done once a new request has reached the server and loading has ended. A growing request
        // count alone could come before the result is applied.
        rule.waitUntil(10_000) { rule.waitForIdle(); server.requests.size > n && !vm.elnLoading.value }
        assertEquals("mine", vm.elnScope.value)
        assertEquals(listOf("TN-001"), vm.elnList.value.map { it.code })
    }

    @Test fun savedSessionShowsInDetailWithCompleteness() {
        signIn(); openTn001()
        // 6 of 8 cells filled gives 75%.
        waitFor("Đầy đủ 75% (6/8 ô)"); waitFor("Đã khóa")
        click("Đợt đo mới")
        field("Tên đợt đo").assertExists(); waitFor("Đợt 3")
        listOf(cell, "T1-R2 Nồng độ DNA (ng/µL)", "T2-R1 Nồng độ DNA (ng/µL)", "T2-R2 Nồng độ DNA (ng/µL)")
            .forEachIndexed { i, f -> field(f).performTextInput("${100 + i}") }
        click("Lưu đợt đo")
        // The new session fills 4 of the 8 cells, so completeness shows 50% and the session count
        // rises to three.
        waitFor("Đầy đủ 50% (4/8 ô)"); waitFor("Đợt đo (3)")
        val s = server.data.elnSessions.last()
        assertEquals("Đợt 3" to 1, s.sessionName to s.recordedById)
        // Values are keyed by three colon-separated ids, and the first cell typed (100 + 0) lands
        // under 11:1:101.
        assertEquals("100", s.values["11:1:101"])
    }

    @Test fun editingAnUnlockedSessionUpdatesItInPlace() {
        signIn(); openTn001()
        click("Đợt 2 · 04/03/2025")
        // Editing opens the form with the session's saved values already filled in, such as 130.
        waitFor("Sửa Đợt 2"); rule.onNode(hasSetTextAction() and hasText("130")).assertExists()
        field("T2-R2 Nồng độ DNA (ng/µL)").performTextInput("92")
        click("Lưu đợt đo")
        waitFor("Đầy đủ 87% (7/8 ô)")
        assertEquals(2, server.data.elnSessions.count { it.experimentId == 1 })
        // Session 502 changed in place: the count stays at 2, and the T2-R2 key now holds 92,
        // which brings completeness to 7/8.
        assertEquals("92", server.data.elnSessions.first { it.id == 502 }.values["12:2:101"])
    }

    @Test fun saveWhileServerUnreachableKeepsDraftOfferedAgainAndDiscarded() {
        signIn(); openTn001()
        click("Đợt đo mới")
        field(cell).performTextInput("140")
        // Stopping the server makes the save fail as if the device were offline.
        server.stop()
        click("Lưu đợt đo")
        waitFor("Mất mạng", substring = true)
        // The failed save still kept the typed value in the local draft for experiment 1.
        assertEquals("140", runBlocking { store.loadOfflineDraft(1) }?.values?.get("11:1:101"))
        back()
        waitFor("Có bản nháp ngoại tuyến", substring = true)
        click("Tiếp tục nhập nháp")
        // Resuming the draft reopens the quick-entry form with 140 filled in.
        waitFor("Nhập nhanh đợt đo"); rule.onNode(hasSetTextAction() and hasText("140")).assertExists()
        back()
        click("Xóa nháp")
        waitGone("Có bản nháp ngoại tuyến", substring = true)
        // Discarding removes the stored draft, not only the banner.
        assertNull(runBlocking { store.loadOfflineDraft(1) })
    }

    @Test fun uploadedFileAppearsInItsSessionsMedia() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val file = File.createTempFile("gel", ".png").apply { writeBytes(bytes) }
        signIn(); openTn001()
        click("Tải tư liệu")
        field("Chú thích").performTextInput("Băng DNA rõ")
        click("Chọn tệp")
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // The file chooser is launched with a GET_CONTENT intent.
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor("Ảnh: Băng DNA rõ")
        val m = server.data.elnMedia.single()
        // The file is attached to session 502, typed as an image with the png mime type.
        assertEquals(listOf(502, "IMAGE", "image/png"), listOf(m.sessionId, m.type, m.mime))
        assertArrayEquals(bytes, m.bytes)
    }

    // The notifications area will serve data.reminders in the recipient's feed; until then the test reads it.
    @Test fun aReminderReachesItsRecipient() {
        signIn()
        click("Nhắc nhập liệu")
        field("Lời nhắc").performTextInput("Nhập số liệu đợt 3 nhé")
        click("Trần Thị Bình")
        click("Gửi nhắc")
        waitFor("Đã gửi nhắc nhở tới Trần Thị Bình.")
        val r = server.data.reminders.single()
        // The reminder is for experiment 1, sent by user 1 to user 2, with the typed text.
        assertEquals(listOf(1, 1, 2, "Nhập số liệu đợt 3 nhé"), listOf(r.experimentId, r.senderId, r.recipientId, r.message))
    }
}
