/*
 * Requests a direct-message conversation with a user, preloads its messages, then hands its id and
 * title to onOpened.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.StartDmRequest

suspend fun MainViewModel.startDirectMessage(userId: Int, onOpened: (Int, String) -> Unit) {
    try {
        val resp = ApiClient.get().startDirectMessage(StartDmRequest(userId))
        val body = resp.body()
        // A conversationId of zero or below counts as failure, so onOpened only receives a
        // positive id.
        if (resp.isSuccessful && body != null && body.ok && body.conversationId > 0) {
            // Not silent, so the chat loading flag is raised while this completes before onOpened
            // runs.
            loadChatMessages(body.conversationId)
            onOpened(body.conversationId, body.title)
        } else {
            emitToast(body?.error ?: extractError(resp, "Không mở được trò chuyện"))
        }
    } catch (e: Exception) {
        emitToast("Lỗi mạng khi mở tin nhắn.")
    }
}
