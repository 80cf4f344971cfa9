/*
 * Holds the screen state for chat, notifications, badge counts and the session in
 * MutableStateFlows, and changes it from coroutines in viewModelScope. Chat sends call ApiClient,
 * append the message the server returns to the active list, then run the caller's callback and
 * loadConversations. Loading the feed stores the response and rebuilds the badge counts from its
 * summary. The reminders toggle writes SessionStore first, then reloads the session and schedules
 * or cancels ReminderSyncWorker.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.api.ChatMessageDto
import com.brareto.lab.data.api.ChatSendRequest
import com.brareto.lab.data.api.NotificationsFeedResponse
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.worker.ReminderSyncWorker
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val store = SessionStore(appContext)

    private val _session = MutableStateFlow(SavedSession())

    /**
     * Replaced as a whole on each successful feed load, so no count from an earlier state carries
     * over.
     */
    private val _badges = MutableStateFlow(BadgesDto())

    // ── Chat ──
    private val _activeMessages = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    /**
     * Shared by text and image sends; the finally blocks reset it after success, a server error or
     * an exception.
     */
    private val _chatSending = MutableStateFlow(false)

    // ── Notifications ──
    private val _notifFeed = MutableStateFlow<NotificationsFeedResponse?>(null)
    private val _notifLoading = MutableStateFlow(false)
    /**
     * Blank input returns before any coroutine starts. Success needs an HTTP success, ok == true
     * and a non-null message. Any other response passes the server's error text to emitToast, or
     * falls back to extractError with a default.
     */
    fun sendChatMessage(conversationId: Int, content: String, onSent: () -> Unit) {
        if (content.isBlank()) return
        viewModelScope.launch {
            _chatSending.value = true
            try {
                val resp = ApiClient.get().sendChatMessage(conversationId, ChatSendRequest(content.trim()))
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true && body.message != null) {
                    // Appends rather than reloading, so the sent message shows at the end of the
                    // list at once.
                    _activeMessages.value = _activeMessages.value + body.message
                    onSent()
                    loadConversations()
                } else {
                    emitToast(body?.error ?: extractError(resp, "Không gửi được tin nhắn"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi mạng khi gửi tin nhắn.")
            } finally {
                _chatSending.value = false
            }
        }
    }

    /**
     * Has no blank check. The file goes in a multipart part named "image", and the trimmed
     * caption, possibly empty, goes as text/plain.
     */
    fun sendChatImage(conversationId: Int, caption: String, file: File, mimeType: String, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            _chatSending.value = true
            try {
                // An unparseable mimeType gives a null media type instead of throwing.
                val reqFile = file.asRequestBody(mimeType.toMediaTypeOrNull())
                val imgPart = MultipartBody.Part.createFormData("image", file.name, reqFile)
                val captionBody = caption.trim().toRequestBody("text/plain".toMediaTypeOrNull())
                val resp = ApiClient.get().sendChatImage(conversationId, captionBody, imgPart)
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true && body.message != null) {
                    _activeMessages.value = _activeMessages.value + body.message
                    onSent()
                    loadConversations()
                } else {
                    emitToast(body?.error ?: extractError(resp, "Không gửi được ảnh"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi mạng khi gửi ảnh.")
            } finally {
                _chatSending.value = false
            }
        }
    }

    /**
     * A failed response or an exception leaves the previous feed and badges in place, and the
     * exception is swallowed.
     */
    fun loadNotificationsFeed() {
        viewModelScope.launch {
            _notifLoading.value = true
            try {
                val resp = ApiClient.get().getNotificationsFeed()
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    _notifFeed.value = body
                    // urgentElnCount from the summary maps to the urgentEln field.
                    _badges.value = BadgesDto(
                        unreadNotifications = body.summary.unreadNotifications,
                        unreadMessages      = body.summary.unreadMessages,
                        urgentEln           = body.summary.urgentElnCount
                    )
                }
            } catch (_: Exception) {}
            finally { _notifLoading.value = false }
        }
    }

    /**
     * A null id is passed on unchanged to markNotificationsReadRequest, and no result comes back
     * to the caller.
     */
    fun markNotificationsRead(notificationId: Int? = null) {
        viewModelScope.launch { markNotificationsReadRequest(notificationId) }
    }

    fun setBackgroundRemindersEnabled(enabled: Boolean) {
        viewModelScope.launch {
            store.setRemindersEnabled(enabled)
            // Reread after the write so that _session matches the stored flag rather than a local
            // copy.
            _session.value = store.getSession()
            if (enabled) {
                ReminderSyncWorker.schedule(appContext, immediate = true)
                emitToast("Đã bật đồng bộ thông báo tức thời khi đóng ứng dụng.")
            } else {
                ReminderSyncWorker.cancel(appContext)
                emitToast("Đã tắt thông báo chạy nền.")
            }
        }
    }
}
