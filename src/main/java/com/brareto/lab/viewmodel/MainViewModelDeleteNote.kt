/*
 * Deletes a note on the server; a successful response toasts and reloads the notes, a refused
 * one or a failed connection toasts the error.
 */
package com.brareto.lab.viewmodel

import com.brareto.lab.data.api.ApiClient

suspend fun MainViewModel.deleteNote(id: Int) {
    try {
        val resp = ApiClient.get().deleteNote(id)
        if (resp.isSuccessful) {
            emitToast("Đã xóa ghi chú.")
            loadNotes()
        } else {
            emitToast(extractError(resp, "Không thể xóa ghi chú"))
        }
    } catch (e: Exception) {
        emitToast("Lỗi kết nối xóa ghi chú.")
    }
}
