/*
 * Marks one notification read, or all of them when notificationId is null, then reloads the feed
 * on success.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.MarkReadRequest

suspend fun MainViewModel.markNotificationsRead(notificationId: Int?) {
    try {
        val resp = ApiClient.get().markNotificationsRead(MarkReadRequest(notificationId))
        if (resp.isSuccessful) {
            loadNotificationsFeed()
            // Only the mark-all case shows a toast; single marks refresh quietly.
            if (notificationId == null) emitToast("Đã đánh dấu tất cả thông báo là đã đọc.")
        }
    } catch (e: Exception) { }
}
