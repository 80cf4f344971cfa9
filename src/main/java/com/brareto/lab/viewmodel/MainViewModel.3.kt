/*
 * Keeps the signed-in session, badge counts and an auth-error message as state flows for screens
 * to observe. Changes go to SessionStore first, then the session flow is reread from it, so the
 * flow mirrors what is stored. Every lateinit field must be assigned before any method runs, or
 * access throws.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.worker.ReminderSyncWorker
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read-only view of _session; only this class replaces its value.
     */
    lateinit var session: StateFlow<SavedSession>
        private set
    private lateinit var _session: MutableStateFlow<SavedSession>

    lateinit var badges: StateFlow<BadgesDto>
        private set
    private lateinit var _badges: MutableStateFlow<BadgesDto>
    
    private lateinit var appContext: Context
    private lateinit var store: SessionStore

    private lateinit var _authError: MutableStateFlow<String?>

    private lateinit var _elnScope: MutableStateFlow<String>

    /** Đăng xuất + xóa phiên đã lưu và dữ liệu trong bộ nhớ. */
    fun logout() {
        // runCatching means a failed server logout never blocks local sign-out.
        viewModelScope.launch {
            runCatching { ApiClient.get().logout() }
            store.clearSession()
            ReminderSyncWorker.cancel(appContext)   // dừng sync nền khi thoát phiên
            _session.value = store.getSession()
            clearAllMemoryData()
            emitToast("Đã đăng xuất và xóa phiên an toàn.")
        }
    }

    /** Nạp lại hồ sơ, số chuông và các danh sách. */
    fun refreshAll() {
        // This call launches a coroutine and returns at once, so the list loads start without
        // waiting for it.
        refreshProfileAndBadges()
        loadExperiments()
        loadProjects()
        loadMyTasks()
        loadConversations()
        loadNotificationsFeed()
    }

    fun refreshProfileAndBadges() {
        viewModelScope.launch {
            // Exceptions are swallowed, and responses other than success, 401 or 403 change
            // nothing.
            runCatching {
                val r = ApiClient.get().me()
                val me = r.body()
                if (r.isSuccessful && me != null && me.ok) {
                    me.badges?.let { _badges.value = it }
                    // Lưu cả capabilities + fullName mới về SessionStore.
                    val current = _session.value
                    me.user?.let { u ->
                        val name = u.fullName.ifBlank { u.username }
                        val orgName = me.organization?.name ?: current.orgName
                        val caps = me.capabilities ?: current.capabilities   // null → giữ nguyên cũ
                        store.saveLogin(current.token, current.baseUrl, u.id, name,
                            u.roleLabel, u.email, orgName, caps)
                        _session.value = store.getSession()
                    }
                } else if (r.code() == 401 || r.code() == 403) {
                    // Session hết hạn / bị thu hồi → xóa phiên và báo lỗi đăng nhập.
                    store.clearSession()
                    clearAllMemoryData()
                    // Rereading after clearing lets observers see the signed-out session before
                    // the error is set.
                    _session.value = store.getSession()
                    _authError.value = extractError(r, "Phiên đăng nhập đã hết hạn hoặc tài khoản bị khóa.")
                }
            }
        }
    }

}
