/*
 * The view model drives an ELN screen. It loads an experiment list, with the scope checked against
 * the session's capabilities, and loads one experiment's detail together with a locally stored
 * offline draft. It also quick-saves measurement sessions. Each operation launches a coroutine in
 * viewModelScope, raises its own loading flag, lowers it in finally, and reports failures through
 * emitToast. A successful quick-save clears the stored draft and reloads the detail, the list and
 * the notifications; an exception stores the request as a draft, which a later detail load reads
 * back from SessionStore.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.ElnDetailResponse
import com.brareto.lab.data.api.ElnExperimentItemDto
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.api.ElnSummaryDto
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SessionStore(application)

    // ─── State Hub (StateFlow machines) ─────────────────────────────────────
    private val _session = MutableStateFlow(SavedSession())


    // ELN state machines
    private val _elnList = MutableStateFlow<List<ElnExperimentItemDto>>(emptyList())
    private val _elnSummary = MutableStateFlow(ElnSummaryDto())
    /**
     * Starts at the restricted "mine" scope until loadExperiments stores the scope it actually
     * used.
     */
    private val _elnScope = MutableStateFlow("mine")
    private val _elnLoading = MutableStateFlow(false)


    private val _elnDetail = MutableStateFlow<ElnDetailResponse?>(null)
    private val _elnDetailLoading = MutableStateFlow(false)
    private val _offlineDraft = MutableStateFlow<ElnQuickSaveRequest?>(null)
    private val _elnSaving = MutableStateFlow(false)


    /**
     * Load the ELN experiment list with role-aware scope filtering.
     *
     * The "all" scope is only requested when the session may supervise all
     * experiments; otherwise the list falls back to "mine".
     */
    fun loadExperiments(q: String = "", dueOnly: Boolean = false, scope: String = "") {
        // For example, "all" with canSuperviseAll false becomes "mine", and any other string,
        // including the empty default, also becomes "mine".
        val safeScope = if (scope == "all" && _session.value.capabilities.canSuperviseAll) "all" else "mine"
        _elnScope.value = safeScope

        viewModelScope.launch {
            _elnLoading.value = true
            try {
                val service = ApiClient.get()
                // A query that is empty or only whitespace is sent as null, and dueOnly is sent as
                // 1 or null.
                val resp = service.getExperiments(q.trim().ifEmpty { null }, if (dueOnly) 1 else null, safeScope)
                // Both the HTTP status and the body's ok flag must pass; otherwise the list and
                // summary keep their previous contents.
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    val body = resp.body()!!
                    _elnList.value = body.experiments
                    _elnSummary.value = body.summary
                    // The scope reported by the server replaces the one requested.
                    _elnScope.value = body.scope
                } else {
                    emitToast(extractError(resp, "Không tải được danh sách thí nghiệm"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối tải ELN: ${e.localizedMessage ?: "Offline"}")
            } finally {
                _elnLoading.value = false
            }
        }
    }

    /**
     * Load full ELN experiment detail, together with any offline draft kept
     * in SessionStore for that experiment.
     */
    fun loadExperimentDetail(experimentId: Int) {
        viewModelScope.launch {
            _elnDetailLoading.value = true
            // Load offline draft first from store
            _offlineDraft.value = store.loadOfflineDraft(experimentId)
            try {
                // Fetch server detail
                val service = ApiClient.get()
                val resp = service.getExperimentDetail(experimentId)
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    // On any failure _elnDetail keeps its previous value, which may belong to
                    // another experiment.
                    _elnDetail.value = resp.body()
                } else {
                    emitToast(extractError(resp, "Không có quyền hoặc không tải được thí nghiệm"))
                }
            } catch (e: Exception) {
                // Offline: keep draft from local store active to prevent data loss
                emitToast("Mất kết nối máy chủ — giữ bản nháp ngoại tuyến nếu có.")
            } finally {
                _elnDetailLoading.value = false
            }
        }
    }

    /**
     * Quick-save a measurement session; when the request fails with an
     * exception it is kept as an offline draft instead.
     */
    fun quickSaveSession(experimentId: Int, req: ElnQuickSaveRequest, onSaved: (Int) -> Unit = {}) {
        viewModelScope.launch {
            _elnSaving.value = true
            try {
                val service = ApiClient.get()
                val resp = service.quickSaveSession(experimentId, req)
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    val body = resp.body()!!
                    // The local draft is cleared only after the server confirms the save.
                    store.clearOfflineDraft(experimentId)
                    _offlineDraft.value = null
                    emitToast(body.message ?: "Đã lưu số liệu đợt đo thành công!")
                    // Reload detail, list and notifications to reflect the new session
                    loadExperimentDetail(experimentId)
                    loadExperiments()
                    loadNotificationsFeed()
                    // onSaved runs only when the response carries a sessionId.
                    body.sessionId?.let { onSaved(it) }
                } else {
                    // When the server rejects the save, no draft is stored; the body's error text
                    // is preferred over the extracted one.
                    val errorMsg = resp.body()?.error ?: extractError(resp, "Lưu đợt đo thất bại")
                    emitToast(errorMsg)
                }
            } catch (e: Exception) {
                // Mất mạng: save to offline cached store
                store.saveOfflineDraft(experimentId, req)
                _offlineDraft.value = req
                emitToast("Mất mạng! Đã lưu NHÁP NGOẠI TUYẾN trên máy để gửi lại sau.")
            } finally {
                _elnSaving.value = false
            }
        }
    }

}
