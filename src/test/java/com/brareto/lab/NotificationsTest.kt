/*
 * Drives the app's notification paths against the test server: the in-app feed and its unread
 * badge, notifications posted by ReminderSyncWorker, the intents that notification taps deliver,
 * and session-only image loading. Rows are added to server.data before or during a test. Results
 * are read back from the UI tree, from the shadow NotificationManager's posted list, and from the
 * server's own objects and request log. runWorker starts the sync worker directly, because
 * enqueued work never starts here. Both runWorker and the image test idle the main looper while
 * they wait on background work.
 */
package com.brareto.lab

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.ImageResult
import coil.request.SuccessResult
import com.brareto.lab.stubs.ChatImage
import com.brareto.lab.stubs.ChatMessage
import com.brareto.lab.stubs.Reminder
import com.brareto.lab.stubs.SysNotif
import com.brareto.lab.stubs.chatImages
import com.brareto.lab.stubs.chatMessages
import com.brareto.lab.stubs.now
import com.brareto.lab.stubs.reminders
import com.brareto.lab.stubs.sysNotifs
import com.brareto.lab.viewmodel.MainViewModel
import com.brareto.lab.worker.NotificationHelper
import com.brareto.lab.worker.ReminderSyncWorker
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class NotificationsTest : AppTest() {
    private val app get() = ApplicationProvider.getApplicationContext<BraretoLabApp>()
    /**
     * Read anew on each access, so it holds every notification posted so far in the test.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Passed as the conversation title to chat notifications and expected back in their tap
     * intent's extras.
     */
    private val project = "Tách chiết DNA từ mẫu lá lúa"

    /**
     * Requiring a click action picks the tab itself rather than any other node that shows the same
     * text.
     */
    private fun openTab() = rule.onNode(hasText("Thông báo") and hasClickAction()).performClick()
    /** The Thông báo tab's badge count (NavigationBarItem keeps its icon's badge out of the semantics tree). */
    private fun badge(): Int {
        // -1 is left only if the block never assigns n, and it matches no count the tests wait
        // for.
        var n = -1
        // ViewModelProvider on the activity returns the MainViewModel held in that activity's
        // ViewModelStore, so this reads the same badge state the screen renders.
        scenario!!.onActivity { n = ViewModelProvider(it)[MainViewModel::class.java].badges.value.unreadNotifications }
        return n
    }
    /**
     * The row starts with its read flag false. The returned object is the one appended to
     * server.data.sysNotifs, so later isRead assertions read what the server recorded on it.
     */
    private fun notify(userId: Int, msg: String) = SysNotif(server.data.newId(), userId, msg, "", false, now()).also { server.data.sysNotifs += it }

    /**
     * Builds ReminderSyncWorker by its class name and starts it, as WorkManager's WorkerWrapper does once its
     * constraints are met (under Robolectric its network constraint never is, so enqueued work stays ENQUEUED).
     */
    private fun runWorker(): ListenableWorker.Result {
        ShadowSystemClock.advanceBy(Duration.ofDays(1)) // past the sync's debounce
        val wm = WorkManagerImpl.getInstance(app)
        val (c, te) = wm.configuration to wm.workTaskExecutor
        // The two zeros are the run attempt count and the generation. Executors, factory and
        // updaters all come from the app's live WorkManager, so the worker gets the configuration
        // and database it would get when WorkManager runs it.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            c.executor, c.workerCoroutineContext, te, c.workerFactory, WorkProgressUpdater(wm.workDatabase, te),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, te))
        // When the configured factory returns null, createWorkerWithDefaultFallback constructs the
        // class by name itself; the !! fails the test if neither yields a worker. startWork
        // returns a future instead of blocking.
        val work = c.workerFactory.createWorkerWithDefaultFallback(app, ReminderSyncWorker::class.java.name, params)!!.startWork()
        // The main looper keeps running meanwhile, as the worker's coroutine may post to it.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 20 ms for at most 20 seconds of wall time.
        while (!work.isDone && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // If the deadline passed first, get waits one more second and then throws, so the test
        // fails instead of hanging.
        return work.get(1, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * The reminder is added before sign-in so the first feed load includes it. Tapping its entry
     * must open the linked experiment, and a chat notification tap must then replace that screen
     * with the conversation.
     */
    @Test fun aReminderFromAnotherUserShowsInTheFeedAndItsTapOpensTheExperimentThatANotificationTapCloses() {
        // Granted up front so the chat notification below can be posted and then found in the
        // shadow list.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        server.data.reminders += Reminder(server.data.newId(), 1, 1, 2, "Em nhập số liệu đợt 3 nhé", now())
        signIn("member")
        openTab()
        waitFor("Từ Nguyễn Văn An")
        click("Em nhập số liệu đợt 3 nhé")
        waitFor("Nghiệm thức")
        waitFor("Tách chiết DNA bằng CTAB")
        // A chat notification tapped while the experiment is open shows its conversation in place of it.
        NotificationHelper.showChatMessageNotification(app, 20_001, 1, project, "Nguyễn Văn An", "Họp lúc 9 giờ")
        // single() fails unless exactly one notification exists at this point, so signing in and
        // opening the feed must have posted none.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        // MainActivity keeps the newer intent; the launch intent is put back, as ActivityScenario finds its activity by it.
        scenario!!.onActivity { val launched = it.intent; InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, tap); it.intent = launched }
        waitFor("Máy PCR đã được hiệu chuẩn xong.")
        waitGone("Nghiệm thức")
    }

    @Test fun tappingAnUnreadNotificationMarksItReadAndClearsTheBadge() {
        val n = notify(1, "Trần Thị Bình đã cập nhật công việc \"Đo nồng độ DNA\"")
        signIn()
        // The badge is read from the view model and polled until the unread count loaded after
        // sign-in reaches 1.
        rule.waitUntil(10_000) { badge() == 1 }
        openTab()
        waitFor("Thông báo hệ thống (1 chưa đọc)")
        // The list is scrolled to the item first, since entries further down may not be composed
        // until reached.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(n.message))
        waitGone("Chào mừng", substring = true) // the greeting's snackbar lies over the list's foot
        click(n.message)
        // Both the item's read suffix and a zero badge must appear; the final assertion then
        // checks the server-side row.
        waitFor("· Đã đọc", substring = true)
        rule.waitUntil(10_000) { badge() == 0 }
        assertTrue(n.isRead)
    }

    @Test fun markAllReadClearsTheBadgeAndOnlyTheUsersNotifications() {
        // Two unread rows for the signed-in user and one for user 2; the badge must read 2, so the
        // other user's row is not counted.
        val mine = listOf(notify(1, "Việc mới trong TN-001"), notify(1, "Sản phẩm đã cập nhật"))
        val others = notify(2, "Thông báo của người khác")
        signIn()
        rule.waitUntil(10_000) { badge() == 2 }
        openTab()
        waitFor("Thông báo hệ thống (2 chưa đọc)")
        // The mark-all button is found by its content description, as it shows no text.
        rule.onNodeWithContentDescription("Đánh dấu tất cả đã đọc").performClick()
        waitFor("Đã đánh dấu tất cả thông báo là đã đọc.")
        waitFor("Thông báo hệ thống (0 chưa đọc)")
        rule.waitUntil(10_000) { badge() == 0 }
        // Only the signed-in user's rows may change; user 2's must stay unread.
        assertTrue(mine.all { it.isRead } && !others.isRead)
    }

    /**
     * Adds one new item of each kind and runs the worker twice. The first run must post exactly
     * one notification per channel, and the second must post none.
     */
    @Test fun theSyncWorkerPostsNewChatElnAndSystemNotificationsOnceEach() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        // Locked on server.data because the server may read these lists from its own threads while
        // the rows are added.
        synchronized(server.data) {
            server.data.chatMessages += ChatMessage(server.data.newId(), 1, 2, "Đã có kết quả điện di", null, now())
            // On TN-002, none of the lead's: a due alert of the same experiment would take its notification's id.
            server.data.reminders += Reminder(server.data.newId(), 2, 2, 1, "Anh duyệt số liệu đợt 2", now())
            notify(1, "Cuộc họp nhóm chuyển sang thứ Sáu")
        }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Collects the body text (the android.text extra) of every posted notification on one
        // channel.
        fun texts(channel: String) = posted.filter { it.channelId == channel }.map { it.extras.getCharSequence("android.text").toString() }
        // Only the ending is checked, and other ELN alerts may share the channel, so any match is
        // enough.
        assertTrue(texts(NotificationHelper.CHANNEL_ELN_REMINDER).any { it.endsWith(": Anh duyệt số liệu đợt 2") })
        assertEquals(listOf("Cuộc họp nhóm chuyển sang thứ Sáu"), texts(NotificationHelper.CHANNEL_SYSTEM))
        assertEquals(listOf("Đã có kết quả điện di"), texts(NotificationHelper.CHANNEL_MESSAGES))
        // The chat notification's tap intent must carry target tab 2, conversation 1 and the
        // project title as its conversation title.
        val extras = shadowOf(posted.single { it.channelId == NotificationHelper.CHANNEL_MESSAGES }.contentIntent).savedIntent.extras!!
        assertEquals(listOf(2, 1, project), listOf(extras.getInt(NotificationHelper.EXTRA_TARGET_TAB),
            extras.getInt(NotificationHelper.EXTRA_CONVERSATION_ID), extras.getString(NotificationHelper.EXTRA_CONVERSATION_TITLE)))
        val count = posted.size
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The same items are still on the server, yet nothing new is posted on the second run.
        assertEquals(count, posted.size)
        // Two pulse requests, one per run, show that the second run did reach the server, since
        // each runWorker call moves the clock past the debounce. So the lack of new posts is not
        // caused by a skipped sync.
        assertEquals(2, server.requests.count { it == "GET /api/v1/notifications/pulse/" })
    }

    /**
     * The activity is closed before the notification is posted, so its tap intent is what starts a
     * fresh activity. After the user leaves the conversation, recreating the activity must not
     * reopen it.
     */
    @Test fun startingTheAppFromAChatNotificationOpensItsConversationOnceNotAgainWhenTheActivityIsRecreated() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        scenario!!.close()
        NotificationHelper.showChatMessageNotification(app, 20_001, 1, project, "Trần Thị Bình", "Đã có kết quả điện di")
        // Launches the activity with the exact intent held by the notification's PendingIntent.
        scenario = ActivityScenario.launch(shadowOf(posted.single().contentIntent).savedIntent)
        waitFor("Máy PCR đã được hiệu chuẩn xong.")
        assertTrue("GET /api/v1/chat/conversations/1/messages/" in server.requests)
        // The user leaves the conversation, then the screen turns: the handled link is not followed again.
        rule.onNode(hasText("Quản lý") and hasClickAction()).performClick()
        scenario!!.recreate()
        waitFor("Quản lý")
        settle()
        // After settle(), a one-second wait confirms the conversation text stays absent after
        // recreation.
        waitGone("Máy PCR đã được hiệu chuẩn xong.", timeout = 1_000)
    }

    /**
     * Serves a PNG at a chat media URL and loads it through the app's image loader twice. Before
     * sign-in the load must fail and after it the load must succeed, so the only difference
     * between the two loads is the session.
     */
    @Test fun anImageServedOnlyToASessionLoadsThroughTheAppsImageLoaderOnceSignedIn() {
        // A blank 4×4 RGB image, encoded as PNG in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        server.data.chatImages += ChatImage(901, "image/png", png)
        fun load(): ImageResult {
            val job = app.newImageLoader().enqueue(ImageRequest.Builder(app).data("${server.baseUrl}media/chat/901/").build()).job
            // Waits at most 500 rounds of 20 ms, about 10 seconds, idling the main looper each
            // round. await then returns at once, or blocks if the job is still running.
            repeat(500) { if (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
            return runBlocking { job.await() }
        }
        assertTrue(load() is ErrorResult)
        signIn()
        assertTrue(load() is SuccessResult)
    }
}
