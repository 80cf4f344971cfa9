/*
 * Creates or updates a note on the server, then reloads notes and calls onDone only when the
 * response body reports ok.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.NoteSaveRequest

suspend fun MainViewModel.saveNote(
    id: Int?,
    title: String,
    content: String,
    isPinned: Boolean,
    onDone: () -> Unit,
) {
    try {
        val resp = ApiClient.get().saveNote(
            NoteSaveRequest(id = id, title = title, content = content, isPinned = isPinned),
        )
        val body = resp.body()
        // A null body counts as failure, so a 2xx response without ok never runs onDone.
        if (resp.isSuccessful && body?.ok == true) {
            emitToast(body.message ?: "Đã lưu ghi chú!")
            loadNotes()
            onDone()
        } else {
            // Prefers the server's error field, falling back to extractError with a default text.
            emitToast(body?.error ?: extractError(resp, "Lưu ghi chú thất bại"))
        }
    } catch (e: Exception) {
        emitToast("Lỗi mạng khi lưu ghi chú.")
    }
}
