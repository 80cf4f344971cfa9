/*
 * Fetches one conversation's messages into _activeMessages, toggling _chatLoading unless the call
 * is silent.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient

suspend fun MainViewModel.loadChatMessages(conversationId: Int, silent: Boolean = false) {
    if (!silent) _chatLoading.value = true
    try {
        val resp = ApiClient.get().getChatMessages(conversationId)
        val body = resp.body()
        if (resp.isSuccessful && body != null && body.ok) {
            _activeMessages.value = body.messages
        }
    } catch (e: Exception) {
    } finally {
        // Runs even after a failed request, so a non-silent load never leaves _chatLoading stuck
        // true.
        if (!silent) _chatLoading.value = false
    }
}
