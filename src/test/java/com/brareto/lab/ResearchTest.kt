/*
 * Covers research projects and academic outputs, both reached from the Quản lý tab. It tests
 * searching and widening the list, updating a deliverable or a manuscript through the progress
 * form, and server refusals when the user may not edit. Tests sign in as lead, member or tech and
 * fill the form through save. They then check the screen, the server's stored rows and
 * notifications, and its request log. @Config runs every test at a fixed 411×891 dp screen size.
 */
package com.brareto.lab

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.brareto.lab.stubs.manuscripts
import com.brareto.lab.stubs.researchTasks
import com.brareto.lab.stubs.sysNotifs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(qualifiers = "w411dp-h891dp")
class ResearchTest : AppTest() {
    private val salt = "Giải trình tự gen kháng mặn ở lúa"
    private val drought = "Chỉ thị phân tử cho giống lúa chịu hạn"
    private val soil = "Vi khuẩn cố định đạm cho đất phèn"
    private val draft = "Transcriptome of rice roots under salinity stress"

    private fun open(user: String, tile: String) { signIn(user); click("Quản lý"); click(tile) }
    private fun absent(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    private fun tap(text: String) = waitFor(text).performScrollTo().performClick()

    /** A filter chip (selectable), not a card showing the same label. */
    private fun chip(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        // When several selectable nodes carry the label, the first one is used.
        rule.onAllNodes(hasText(text) and isSelectable()).onFirst().performScrollTo().performClick()
    }

    /** Fills the open progress form and saves it. */
    private fun save(progress: String, choice: String? = null, comment: String? = null) {
        // Clearing first makes the typed value replace whatever the field already shows.
        field("Tiến độ (%)").performScrollTo().performTextClearance()
        field("Tiến độ (%)").performTextInput(progress)
        // Scrolling to "Lưu" brings the lower part of the form on screen before the optional chip
        // and comment steps.
        waitFor("Lưu").performScrollTo()
        choice?.let { chip(it) }
        comment?.let { field("Nhận xét").performTextInput(it) }
        tap("Lưu")
    }

    private fun openSaltProject(user: String) {
        open(user, "Đề tài nghiên cứu")
        tap(salt)
        // The project code appearing confirms that the detail has opened.
        waitFor("ĐT-2025-01")
    }

    @Test fun searchNarrowsTheListAndTheAllScopeWidensIt() {
        open("lead", "Đề tài nghiên cứu")
        waitFor(salt); waitFor(drought); waitFor("Tổng 2", substring = true)
        // The lead's default list holds two projects; the soil project appears only in the "Tất
        // cả" scope.
        assertTrue(absent(soil))
        field("Tìm đề tài").performTextInput("đạm")
        waitFor("Không có đề tài nào.")
        // "đạm" matched nothing in the default scope. The wider scope keeps the search, so only
        // the soil project shows and the other two drop out.
        chip("Tất cả")
        waitFor(soil); waitFor("Tổng 3", substring = true)
        assertTrue(absent(salt) && absent(drought))
        // Confirms that the list was loaded from the research-projects endpoint.
        assertTrue(server.requests.contains("GET /api/v1/research-projects/"))
    }

    @Test fun aDeliverableUpdateShowsInTheDetailMovesTheProjectAndTellsTheAssignee() {
        openSaltProject("lead")
        // Before the update the project reads 47% and the deliverable 40%. After the deliverable
        // is set to 100% and "Hoàn thành", the project must read 67%.
        waitFor("47%"); waitFor("40%")
        tap("Bộ dữ liệu giải trình tự")
        save("100", "Hoàn thành", "Đã xong dữ liệu")
        waitGone("Tiến độ (%)")
        waitFor("67%")
        val task = server.data.researchTasks.first { it.id == 2 }
        assertEquals(100 to "DONE", task.progressPercent to task.status)
        // User 2 is the assignee and must receive the comment in a system notification.
        assertTrue(server.data.sysNotifs.any { it.userId == 2 && "Đã xong dữ liệu" in it.message })
        // The linked project row is clicked through its OnClick semantics action. The test passes
        // once the app requests that project's detail.
        waitFor("DA-001 · Tách chiết DNA từ mẫu lá lúa").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(10_000) { "GET /api/v1/projects/1/" in server.requests }
    }

    @Test fun aMemberMayNotUpdateADeliverableAssignedToTheLeader() {
        openSaltProject("member")
        tap("Báo cáo tổng quan tài liệu")
        save("50")
        waitFor("Chỉ người được giao hoặc chủ nhiệm đề tài mới được cập nhật sản phẩm này.")
        // The refusal leaves the leader's deliverable, task 1, at 100.
        assertEquals(100, server.data.researchTasks.first { it.id == 1 }.progressPercent)
    }

    @Test fun aManuscriptUpdateShowsItsProgressAndStage() {
        open("member", "Sản phẩm học thuật")
        waitFor(draft); waitFor("Salt tolerance QTLs in Vietnamese rice landraces"); waitFor("Quy trình tách chiết DNA nhanh từ lá lúa")
        assertTrue(absent("Chỉ thị SSR liên kết tính chịu hạn ở lúa"))
        // Opens an update form; the assertions below show that it edits manuscript 1.
        tap("Cập nhật →")
        save("60", "Đã nộp")
        waitGone("Tiến độ (%)")
        waitFor("60%"); waitFor("Đã nộp")
        // The "Đã nộp" choice is stored as SUBMITTED.
        assertEquals("SUBMITTED", server.data.manuscripts.first { it.id == 1 }.stage)
        field("Tìm công bố, bản thảo, SHTT").performTextInput("nitrogen")
        waitGone(draft)
        waitFor("Nitrogen-fixing bacteria from acid sulfate soils")
    }

    @Test fun aManuscriptTheUserMayNoLongerEditIsRefusedWithTheServersError() {
        open("member", "Sản phẩm học thuật")
        tap("Cập nhật →")
        // The lead author is changed on the server after the form has opened, under the same lock,
        // so the screen still offers a save that the server now refuses.
        synchronized(server.data) { server.data.manuscripts.first { it.id == 1 }.leadAuthorId = 1 }
        save("90")
        waitFor("Chỉ tác giả chính mới được cập nhật bản thảo này.")
        // The refused save leaves the stored progress at 30.
        assertEquals(30, server.data.manuscripts.first { it.id == 1 }.progressPercent)
    }

    @Test fun aUserWithoutResearchRightsGetsNoList() {
        signIn("tech")
        click("Quản lý")
        waitFor("Ghi chú")
        assertTrue(absent("Đề tài nghiên cứu") && absent("Sản phẩm học thuật"))
        // The tech user sees the Quản lý tab load, but no research tile appears and neither
        // endpoint is requested.
        assertTrue(server.requests.none { "research-projects" in it || "academic-outputs" in it })
    }
}
