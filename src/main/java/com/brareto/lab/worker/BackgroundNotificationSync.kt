/*
 * Polls one notification endpoint and turns new chat messages, ELN alerts and system messages into
 * local notifications. A shared timestamp debounces calls made within 10 seconds of the last
 * attempt. The session from SessionStore decides whether to sync at all and supplies the URL and
 * token for ApiClient. Keys already shown come from the store and are checked for each item, and
 * the new ones are written back after all three lists are handled.
 */
package com.brareto.lab.worker

import android.content.Context
import android.os.SystemClock

import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.local.SessionStore

/**
 * Logic đồng bộ thông báo dùng chung cho foreground service.
 */
object BackgroundNotificationSync {

    private const val DEBOUNCE_MS = 10_000L

    /**
     * Held on the object, so the debounce applies to every caller in the process.
     */
    @Volatile
    private var lastSyncAtMs: Long = 0L

    suspend fun runSyncOnce(context: Context): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastSyncAtMs < DEBOUNCE_MS) return true
        // Set before the network call, so a failed attempt also starts the 10-second window.
        lastSyncAtMs = now

        val store = SessionStore(context.applicationContext)
        val session = store.getSession()
        // Logged-out or reminders-off sessions count as success, since there is nothing to sync.
        if (!session.isLoggedIn || !session.remindersEnabled) return true

        ApiClient.configure(session.baseUrl, session.token)

        return try {
            val resp = ApiClient.get().getNotificationsPulse()
            // A non-2xx response returns false from the function, and nothing is marked as
            // notified.
            if (!resp.isSuccessful) return false
            val data = resp.body() ?: return true

            // Prefixes such as msg_, eln_ and sys_ keep equal numeric ids from different lists
            // apart.
            val notified = store.getNotifiedIds()
            val newIds = mutableSetOf<String>()

            data.unreadMessages.take(4).forEach { m ->
                val key = "msg_${m.id}"
                if (key !in notified) {
                    // For a non-negative id the notification id stays in 20000–24999; for example,
                    // conversationId 12345 gives 22345.
                    NotificationHelper.showChatMessageNotification(
                        context,
                        20_000 + (m.conversationId % 5000),
                        m.conversationId,
                        m.conversationTitle,
                        m.senderName,
                        m.content
                    )
                    newIds.add(key)
                }
            }

            data.elnAlerts.take(3).forEach { e ->
                val key = "eln_${e.id}"
                if (key !in notified) {
                    // Any kind other than EXPLICIT_REMINDER, including null or unknown values,
                    // gets the due-measurement title.
                    val title = if (e.kind == "EXPLICIT_REMINDER") {
                        "Yêu cầu nhập ELN · ${e.experimentCode}"
                    } else {
                        "Đến hạn đo nhật ký · ${e.experimentCode}"
                    }
                    NotificationHelper.showElnReminderNotification(
                        context,
                        30_000 + (e.experimentId % 5000),
                        e.experimentId,
                        title,
                        "${e.experimentTitle}: ${e.message}"
                    )
                    newIds.add(key)
                }
            }

            data.systemNotifications.take(3).forEach { n ->
                val key = "sys_${n.id}"
                if (key !in notified) {
                    NotificationHelper.showSystemNotification(
                        context,
                        40_000 + (n.id % 5000),
                        4,
                        "DN-EBR Lab · Thông báo mới",
                        n.message
                    )
                    newIds.add(key)
                }
            }

            // If an exception is thrown partway through, this write is skipped, so items already
            // shown can be shown again on the next run.
            if (newIds.isNotEmpty()) {
                store.markIdsNotified(newIds)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
