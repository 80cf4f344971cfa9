/*
 * Loads finance, notes, member directory, conversation and chat-message data from ApiClient inside
 * viewModelScope coroutines and publishes the results through MutableStateFlow fields. Most calls
 * follow one shape: raise a loading flag, call the API, accept the body only when the HTTP call
 * succeeded, the body is non-null and body.ok is true, then clear the flag in finally. Failures
 * either become a toast built by extractError with a fallback text, or are dropped silently.
 * Finance and notes are gated by the capabilities of the current session value. Note saves and
 * deletes re-run loadNotes, and the conversation load also feeds the total unread count into the
 * badges.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.api.ConversationItemDto
import com.brareto.lab.data.api.DirectoryMemberDto
import com.brareto.lab.data.api.FinanceSummaryResponse
import com.brareto.lab.data.api.NoteCreateRequest
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.data.api.NoteUpdateRequest
import com.brareto.lab.data.local.SavedSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows one part of the MainViewModel class: the loaders and actions for
// finance, notes, member directory, conversations and chat messages.
// Members used here but declared in other parts of the class:
//   fun emitToast(msg: String)
//   fun extractError(resp: Response<*>, fallback: String): String
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read from disk once at construction; capabilities are read from its current value on every
     * call, so a later change to _session affects the next load.
     */
    private val _session = MutableStateFlow(SessionManager.getFromDisk(application))

    /**
     * loadConversations replaces only the messages field through copy, so other badge counts are
     * kept.
     */
    private val _badges = MutableStateFlow(BadgesDto())

    // Finance state
    private val _financeSummary = MutableStateFlow<FinanceSummaryResponse?>(null)
    /**
     * Stays null until the first accepted finance response; a failed load keeps the previous
     * summary.
     */
    val financeSummary: StateFlow<FinanceSummaryResponse?> = _financeSummary
    /**
     * Set to true for the whole request and reset in finally, so it also clears after an
     * exception.
     */
    private val _financeLoading = MutableStateFlow(false)

    // Notes state
    private val _notes = MutableStateFlow<List<NoteItemDto>>(emptyList())
    /**
     * A failed or skipped load leaves the previous list in place rather than emptying it.
     */
    val notes: StateFlow<List<NoteItemDto>> = _notes
    private val _notesLoading = MutableStateFlow(false)

    // Members Directory state
    private val _directoryMembers = MutableStateFlow<List<DirectoryMemberDto>>(emptyList())
    private val _directoryLoading = MutableStateFlow(false)

    // Messaging (Chat) states
    private val _conversations = MutableStateFlow<List<ConversationItemDto>>(emptyList())
    val conversations: StateFlow<List<ConversationItemDto>> = _conversations
    /**
     * Shared by loadConversations and non-silent loadChatMessages; when both overlap, whichever
     * finishes first sets it back to false.
     */
    val _chatLoading = MutableStateFlow(false)

    // --- Finance ---
    fun loadFinanceSummary() {
        val capabilities = _session.value.capabilities
        // The permission check runs before launch, so a denied call shows a toast and never
        // touches the loading flag.
        if (!capabilities.canViewFinance) {
            emitToast("Bạn không có quyền truy cập Tài chính & Quỹ.")
            return
        }
        viewModelScope.launch {
            _financeLoading.value = true
            try {
                val resp = ApiClient.get().getFinanceSummary()
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    _financeSummary.value = body
                } else {
                    val msg = extractError(resp, "Không có quyền truy cập Tài chính")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối tải Tài chính.")
            } finally {
                _financeLoading.value = false
            }
        }
    }

    // --- Notes ---
    fun loadNotes() {
        val capabilities = _session.value.capabilities
        // Unlike the finance check, a missing notes permission returns without any toast.
        if (!capabilities.canViewNotes) return
        viewModelScope.launch {
            _notesLoading.value = true
            try {
                val resp = ApiClient.get().getNotes()
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    _notes.value = body.notes
                }
            } catch (e: Exception) {
                // Errors are ignored
            } finally {
                _notesLoading.value = false
            }
        }
    }

    /**
     * A null id creates a note and any other id updates that note; onDone runs only after an
     * accepted response.
     */
    fun saveNote(id: Int?, title: String, content: String, isPinned: Boolean, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val resp = if (id == null) {
                    ApiClient.get().createNote(NoteCreateRequest(title, content, isPinned))
                } else {
                    ApiClient.get().updateNote(id, NoteUpdateRequest(title, content, isPinned))
                }
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    emitToast(if (id == null) "Đã thêm ghi chú thành công!" else "Đã cập nhật ghi chú thành công!")
                    // loadNotes only launches its own coroutine, so onDone runs before the
                    // refreshed list arrives, and the refresh is skipped when the session lacks
                    // canViewNotes.
                    loadNotes() // Refresh
                    onDone()
                } else {
                    val msg = extractError(resp, "Không thể lưu ghi chú")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối ghi chú.")
            }
        }
    }

    fun deleteNote(id: Int) {
        viewModelScope.launch {
            try {
                val resp = ApiClient.get().deleteNote(id)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    emitToast("Đã xóa ghi chú thành công.")
                    // The same refresh as after saving, with the same canViewNotes check inside
                    // loadNotes.
                    loadNotes() // Refresh
                } else {
                    val msg = extractError(resp, "Không thể xóa ghi chú")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối xóa ghi chú.")
            }
        }
    }

    // --- Directory ---
    fun loadMembersDirectory(q: String = "") {
        viewModelScope.launch {
            _directoryLoading.value = true
            try {
                // A blank query is sent as no query
                val query = q.trim().ifEmpty { null }
                val resp = ApiClient.get().getMembersDirectory(query)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    // The whole list is replaced by the server's result for this query.
                    _directoryMembers.value = body.members
                }
            } catch (e: Exception) {
                // Errors are ignored
            } finally {
                _directoryLoading.value = false
            }
        }
    }

    fun startDirectMessage(userId: Int, onOpened: (Int, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = ApiClient.get().getDirectConversation(userId)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    // The first non-null of three places wins; for example, a null conversationId
                    // with a nested conversation.id of 42 gives 42.
                    val cid = body.conversationId ?: body.conversation?.id ?: body.id
                    if (cid != null) {
                        // The title falls back in the same order, ending at a fixed default text.
                        val title = body.title ?: body.conversation?.title ?: "Hội thoại trực tiếp"
                        // The callback runs inside the coroutine and receives both the resolved id
                        // and the resolved title.
                        onOpened(cid, title)
                    } else {
                        emitToast("Không thể khởi tạo cuộc trò chuyện.")
                    }
                } else {
                    val msg = extractError(resp, "Không thể mở cuộc trò chuyện riêng.")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối mở tin nhắn.")
            }
        }
    }

    // --- Messaging (Chat) APIs ---
    fun loadConversations() {
        viewModelScope.launch {
            _chatLoading.value = true
            try {
                val resp = ApiClient.get().getConversations()
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    _conversations.value = body.conversations
                    // Update the unread message count across all conversations
                    val totalUnread = body.conversations.sumOf { it.unreadCount }
                    // This runs only on an accepted response, so a failed load keeps the old
                    // message badge.
                    _badges.value = _badges.value.copy(messages = totalUnread)
                }
            } catch (e: Exception) {
                // Errors are ignored
            } finally {
                _chatLoading.value = false
            }
        }
    }

    /**
     * With silent set to true, the call leaves _chatLoading untouched both before and after the
     * request.
     */
    fun loadChatMessages(conversationId: Int, silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) _chatLoading.value = true
            try {
                val resp = ApiClient.get().getMessages(conversationId)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                }
            } catch (e: Exception) {
                // Errors are ignored
            } finally {
                // This mirrors the earlier check, so a silent call never clears a flag that
                // another load has raised.
                if (!silent) _chatLoading.value = false
            }
        }
    }

}
