/*
 * Sends an experiment reminder to an optional recipient, then refreshes the notification feed and
 * calls onDone when the server reports ok; every other outcome becomes a toast.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.SendReminderRequest

suspend fun MainViewModel.sendElnReminder(
    experimentId: Int,
    message: String,
    recipientId: Int?,
    onDone: () -> Unit,
) {
    try {
        // Blank or whitespace-only input is replaced by a default message, so the request never
        // carries empty text.
        val msg = message.trim().ifEmpty {
            "Vui lòng cập nhật số liệu nhật ký thí nghiệm hôm nay."
        }
        val resp = ApiClient.get().sendElnReminder(
            SendReminderRequest(
                experimentId = experimentId,
                message = msg,
                recipientId = recipientId,
            ),
        )
        val body = resp.body()
        if (resp.isSuccessful && body != null && body.ok) {
            emitToast(body.message ?: "Đã gửi yêu cầu nhập liệu!")
            loadNotificationsFeed()
            onDone()
        } else {
            emitToast(body?.error ?: extractError(resp, "Không gửi được nhắc nhở"))
        }
    } catch (e: Exception) {
        // localizedMessage may be null, in which case a fixed fallback text is shown.
        emitToast("Lỗi gửi nhắc nhở: ${e.localizedMessage ?: "Mất mạng"}")
    }
}
