/*
 * Exercises the projects tab against the test server: list filters and scopes, task progress
 * updates, task creation, the personal task view, edits the server refuses, and navigation out of
 * a project detail. Each test signs in as "lead" or "member" through openProjects and drives the
 * UI by visible text. It then checks both the screen and the server's stored tasks, notifications
 * or request log. tap, chip and waitFor poll until their node exists, while gone checks only once.
 */
package com.brareto.lab

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.brareto.lab.stubs.projectTasks
import com.brareto.lab.stubs.sysNotifs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectsTest : AppTest() {
    private val rice = "Tách chiết DNA từ mẫu lá lúa"

    /**
     * Scrolls before clicking because the target may lie outside the visible part of a scrolling
     * list or form.
     */
    private fun tap(text: String) = waitFor(text).performScrollTo().performClick()

    /** A filter chip (selectable), not a card showing the same label. */
    private fun chip(text: String) {
        // Waits up to 10 s. onLast then takes the last selectable match when several selectable
        // nodes carry the same label.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and isSelectable()).onLast().performScrollTo().performClick()
    }

    /**
     * Checks once with no waiting, so it is used only after another step has waited for the screen
     * to update.
     */
    private fun gone(text: String) =
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    /**
     * Goes through the activity's OnBackPressedDispatcher, so registered back callbacks run as
     * they would on a real back press.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun openProjects(user: String) {
        signIn(user)
        click("Dự án")
        waitFor("Tổng", substring = true)
        waitGone("Chào mừng", substring = true) // the greeting's snackbar covers the foot of the tab
    }

    /**
     * Only fills the field; the caller saves it, possibly after making other changes first.
     */
    private fun setProgress(task: String, value: String) {
        tap(task)
        field("Tiến độ (0–100%)").performTextClearance()
        field("Tiến độ (0–100%)").performTextInput(value)
    }

    @Test fun filtersNarrowTheListAndOnlyTheAllScopeShowsOthersProjects() {
        openProjects("lead")
        // The lead's default scope counts three projects and leaves the partner project out; the
        // "Toàn lab" scope below raises the total to four.
        waitFor("Tổng 3 · Đang thực hiện 2 · Quá hạn 1 · Hoàn thành 1")
        waitFor(rice)
        assertTrue(gone("Giải trình tự cho đối tác"))
        chip("Chỉ quá hạn")
        waitGone(rice)
        waitFor("Tối ưu quy trình PCR")
        // A second tap on "Chỉ quá hạn" turns the overdue filter off again before the type filter
        // is tried.
        chip("Chỉ quá hạn")
        chip("Luận văn")
        waitGone("Tối ưu quy trình PCR")
        waitFor(rice)
        // The search applies on top of the "Luận văn" filter, which is still selected.
        field("Tìm mã hoặc tên dự án").performTextInput("vi sinh")
        waitGone(rice)
        waitFor("Khảo sát vi sinh vật đất")
        field("Tìm mã hoặc tên dự án").performTextClearance()
        // Resets the type filter, and the scope chip then widens the list to the whole lab.
        chip("Mọi loại")
        chip("Toàn lab")
        waitFor("Giải trình tự cho đối tác")
        waitFor("Tổng 4", substring = true)
    }

    @Test fun aProgressUpdateShowsInTheDetailAndTheProjectsProgressAndTellsTheSupervisor() {
        openProjects("member")
        tap(rice)
        waitFor("Công việc xong 1/3", substring = true)
        // Project progress before the update; once task 2 is set to 70%, the project must show 56%
        // and the task 70%.
        waitFor("46%")
        setProgress("Tách chiết DNA", "70")
        tap("Lưu tiến độ")
        waitFor("56%")
        waitFor("70%")
        assertEquals(70, server.data.projectTasks.first { it.id == 2 }.progress)
        // User 1 must receive a system notification naming the updated task.
        assertTrue(server.data.sysNotifs.any { it.userId == 1 && "Tách chiết DNA" in it.message })
        back()
        // Back on the list, the project card shows the new figure too.
        waitFor("56%")
    }

    @Test fun aNewTaskAppearsInTheDetailAndABlankTitleIsRefused() {
        openProjects("lead")
        tap(rice)
        waitFor("Công việc (3)")
        tap("Thêm công việc")
        waitFor("Vui lòng nhập tên công việc.")
        // A blank title is refused on screen and no create request reaches the server.
        assertFalse(server.requests.any { it.contains("tasks/create") })
        field("Tên công việc").performTextInput("Đo nồng độ DNA")
        field("Hạn (yyyy-MM-dd)").performTextInput("2030-05-01")
        chip("Cao")
        tap("Thêm công việc")
        waitFor("Công việc (4)")
        waitFor("Nguyễn Văn An · Ưu tiên: Cao · Hạn 2030-05-01")
        val t = server.data.projectTasks.last()
        assertEquals(listOf("Đo nồng độ DNA", "HIGH", "TODO"), listOf(t.title, t.priority, t.status))
    }

    @Test fun myTasksListsOnlyTheUsersOpenTasksAndFinishingOneTakesItOff() {
        openProjects("member")
        chip("Việc của tôi")
        // Only the member's own tasks are counted, one open and two done; the two done ones are
        // not listed.
        waitFor("Tổng 3 · Đang mở 1 · Quá hạn 0 · Đã xong 2")
        waitFor("Tách chiết DNA")
        assertTrue(gone("Thu mẫu lá") && gone("Chuẩn bị hóa chất"))
        setProgress("Tách chiết DNA", "100")
        // With the task form open, this picks the form's status chip, because chip takes the last
        // match. After the save closes the form, the same call further down switches the list to
        // done tasks, where "Thu mẫu lá" shows.
        chip("Đã xong")
        tap("Lưu tiến độ")
        waitFor("Tổng 3 · Đang mở 0 · Quá hạn 0 · Đã xong 3")
        waitGone("Tách chiết DNA")
        assertEquals("DONE", server.data.projectTasks.first { it.id == 2 }.status)
        chip("Đã xong")
        waitFor("Thu mẫu lá")
    }

    @Test fun someoneElsesTaskIsRefusedWithTheServersError() {
        openProjects("member")
        tap(rice)
        setProgress("Chuẩn bị hóa chất", "50")
        tap("Lưu tiến độ")
        waitFor("Chỉ người được giao hoặc người phụ trách dự án mới được cập nhật công việc này.")
        // Task 3 is not the member's; the server's refusal text is shown and its progress stays 0.
        assertEquals(0, server.data.projectTasks.first { it.id == 3 }.progress)
    }

    @Test fun aLinkedExperimentOpensItsDetailAndTheChatActionOpensTheMessagesTab() {
        openProjects("lead")
        tap(rice)
        tap("TN-001 · Tách chiết DNA bằng CTAB")
        waitGone("Chi tiết dự án")
        back() // to the project the experiment was opened from
        tap("Mở kênh chat dự án")
        waitGone("Chi tiết dự án")
        // The chat action leaves the detail and must select the "Tin nhắn" navigation item.
        rule.onNode(hasText("Tin nhắn") and isSelectable()).assertIsSelected()
    }
}
