/*
 * Exercises the chat tab end to end against the in-process server. Each test signs in, opens
 * conversations and sends text or an image, then checks both what the screen shows and what the
 * server recorded in its data or request log. Helpers read the unread-message badge from
 * MainViewModel through the activity scenario. A picked image is fed back by answering the
 * activity's pending result through Robolectric shadows. Counting POST requests to a
 * conversation's send endpoint shows whether a message actually went out.
 */
package com.brareto.lab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brareto.lab.stubs.ChatMessage
import com.brareto.lab.stubs.chatImages
import com.brareto.lab.stubs.chatMessages
import com.brareto.lab.stubs.conversations
import com.brareto.lab.stubs.now
import com.brareto.lab.stubs.readMarks
import com.brareto.lab.viewmodel.MainViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTest() {
    private val project = "Tách chiết DNA từ mẫu lá lúa"
    /**
     * This is the placeholder a conversation without messages shows.
     */
    private val empty = "Chưa có tin nhắn. Hãy gửi lời chào tới nhóm!"

    // Taps go through the click action: on the small test screen the greeting snackbar covers the lowest row.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: String) = waitFor(text).tap()
    private fun tapIcon(description: String) = rule.onNodeWithContentDescription(description).tap()
    private fun openTab(label: String) = rule.onNode(hasText(label) and hasClickAction()).tap()
    private fun openChats() = openTab("Tin nhắn")
    private fun unreadBadge(): Int {
        var n = -1
        // ViewModelProvider on the live activity returns the same MainViewModel the screen uses,
        // so this reads the badge the UI is showing.
        scenario!!.onActivity { n = ViewModelProvider(it)[MainViewModel::class.java].badges.value.unreadMessages }
        return n
    }
    /**
     * Combines all matchers with "and", so shows(project, "1") finds a single node carrying both
     * the conversation title and the unread count 1.
     */
    private fun shows(vararg texts: String) =
        rule.onAllNodes(texts.map { hasText(it) }.reduce { a, b -> a and b }).fetchSemanticsNodes().isNotEmpty()
    /** Types and sends [text]; a sent message clears the field, which shows its placeholder again. */
    private fun send(text: String, sent: Boolean = true) {
        field("Nhắn tin trao đổi...").performTextInput(text)
        tapIcon("Gửi")
        // The placeholder returning is how a sent message is detected. With sent = false nothing
        // is awaited, because a refused send need not clear the field.
        if (sent) waitFor("Nhắn tin trao đổi...")
    }
    /**
     * Counts exact-path send requests that the server logged for conversation conv.
     */
    private fun sends(conv: Int) = server.requests.count { it == "POST /api/v1/chat/conversations/$conv/send/" }

    @Test fun aSentMessageShowsInTheThreadAndAsTheListsLastMessage() {
        signIn()
        openChats()
        tap(project)
        waitFor("Máy PCR đã được hiệu chuẩn xong.")
        send("Đã nhận mẫu lá đợt 2")
        waitFor("Đã nhận mẫu lá đợt 2")
        // The server's last stored message is the one just typed, which shows the content reached
        // it unchanged.
        assertEquals("Đã nhận mẫu lá đợt 2", server.data.chatMessages.last().content)
        tapIcon("Quay lại")
        // Back in the list, the row's preview is the sender's name, a colon, then the text.
        waitFor("Nguyễn Văn An: Đã nhận mẫu lá đợt 2")
    }

    @Test fun anotherUsersMessageRaisesTheUnreadBadgeAndReadingClearsIt() {
        // The first message is there before sign-in, so every load the sign-in starts counts it.
        fun postFromBinh(text: String) = synchronized(server.data) {
            // The lock on server.data guards the message list that the server reads while
            // answering requests.
            server.data.chatMessages += ChatMessage(server.data.newId(), 1, 2, text, null, now())
        }
        postFromBinh("Em gửi kết quả điện di")
        signIn()
        openChats()
        // Waits until both the view model's badge and the row's count show exactly one unread
        // message.
        rule.waitUntil(10_000) { unreadBadge() == 1 && shows(project, "1") }
        tap(project)
        waitFor("Em gửi kết quả điện di")
        tapIcon("Quay lại")
        waitFor("Trần Thị Bình: Em gửi kết quả điện di")
        rule.waitUntil(10_000) { unreadBadge() == 0 && !shows(project, "1") }
        // Opening the thread moved user 1's read mark in conversation 1 to the newest message id.
        assertEquals(server.data.chatMessages.last().id, server.data.readMarks.first { it.conversationId == 1 && it.userId == 1 }.lastReadId)
        postFromBinh("Mẫu đợt 3 đã xong")
        // The refresh action reloads the conversations, so the new message raises the badge back
        // to one.
        tapIcon("Làm mới")
        rule.waitUntil(10_000) { unreadBadge() == 1 && shows(project, "1") }
    }

    @Test fun anImagePickedInTheThreadIsSentAndShowsItsImage() {
        signIn()
        openChats()
        tap(project)
        waitFor("Máy PCR đã được hiệu chuẩn xong.")
        // These bytes are later compared exactly with what the server stored, so they only need to
        // identify this upload.
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val file = File.createTempFile("gel", ".png").apply { writeBytes(bytes) }
        field("Nhắn tin trao đổi...").performTextInput("Ảnh điện di")
        tapIcon("Gửi ảnh")
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        waitFor("Ảnh điện di")
        // An image in the thread is recognised by its content description.
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Ảnh")).fetchSemanticsNodes().isNotEmpty() }
        val m = server.data.chatMessages.last()
        // Waiting for this request shows the thread fetched the image from the server using the id
        // the message stored.
        rule.waitUntil(10_000) { "GET /media/chat/${m.imageId}/" in server.requests }
        assertEquals("Ảnh điện di", m.content)
        assertArrayEquals(bytes, server.data.chatImages.single { it.id == m.imageId }.bytes)
    }

    @Test fun aBlankMessageSendsNothing() {
        signIn()
        openChats()
        tap(project)
        waitFor("Máy PCR đã được hiệu chuẩn xong.")
        send("   ", sent = false)
        rule.waitForIdle()
        // No send request was made, and conversation 1 still holds only the two messages it
        // started with.
        assertEquals(0, sends(1))
        assertEquals(2, server.data.chatMessages.count { it.conversationId == 1 })
    }

    @Test fun theDirectoryDialsAMemberAndADirectMessageOpensOneConversationAndTheSameOneAgain() {
        signIn()
        // The second round repeats the search and the Chat tap but neither dials nor sends, so it
        // must land in the conversation created in the first round.
        repeat(2) {
            openTab("Quản lý")
            tap("Danh bạ thành viên")
            waitFor("Lê Minh Cường")
            field("Tìm theo tên, vai trò, e-mail").performTextInput("kỹ thuật")
            waitGone("Trần Thị Bình")
            // Waits for avatar 3 to be fetched for the one row the filter leaves.
            rule.waitUntil(10_000) { "GET /media/avatars/3/" in server.requests } // Cường's picture
            if (it == 0) tapIcon("Call").also {
                // The dial intent's action and number are compared together as a pair.
                scenario!!.onActivity { a -> shadowOf(a).nextStartedActivity.let { i -> assertEquals(Intent.ACTION_DIAL to "tel:0912345678", i.action to i.dataString) } }
            }
            tapIcon("Chat")
            if (it == 0) waitFor(empty).also { send("Anh kiểm tra giúp máy ly tâm") }
            waitFor("Anh kiểm tra giúp máy ly tâm")
        }
        val dms = server.data.conversations.filter { it.type == "DM" }
        // Exactly one DM exists, between users 1 and 3, and it received one send, so the second
        // Chat tap reused it.
        assertEquals(listOf(listOf(1, 3)), dms.map { it.participantIds })
        assertEquals(1, sends(dms[0].id))
    }

    @Test fun searchNarrowsTheListByTitleOrSenderAndCloseClearsIt() {
        signIn("member")
        openChats()
        waitFor("Kỹ thuật - Thiết bị")
        field("Tìm kênh dự án hoặc thành viên...").performTextInput("thiết bị")
        // The query matches the other channel's title, so the project conversation drops out.
        waitGone(project)
        waitFor("Kỹ thuật - Thiết bị")
        tapIcon("Xóa")
        waitFor(project)
    }

    @Test fun aLinkToAConversationOfOthersOpensItWithoutItsMessages() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The conversation extras are passed at launch, before sign-in. Once the form is
        // submitted, the app opens that conversation directly.
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java)
            .putExtra("extra_conversation_id", 2).putExtra("extra_conversation_title", "Kỹ thuật - Thiết bị"))
        fillSignIn("lead", "lead123")
        waitFor("Kỹ thuật - Thiết bị")
        waitFor(empty)
        // The messages were requested, yet the thread shows the empty placeholder and not the text
        // the server holds for conversation 2.
        assertTrue("GET /api/v1/chat/conversations/2/messages/" in server.requests)
        assertFalse(shows("Tủ -80 cần rã đông cuối tuần."))
    }
}
