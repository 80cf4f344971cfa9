/*
 * Deletes a note on the server; only a successful response toasts and reloads the notes.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient

suspend fun MainViewModel.deleteNote(id: Int) {
    try {
        val resp = ApiClient.get().deleteNote(id)
        if (resp.isSuccessful) {
            emitToast("Đã xóa ghi chú.")
            loadNotes()
        }
    } catch (e: Exception) { }
}
