/*
 * Holds screen state as StateFlows and fetches research project detail, updates research task
 * progress and loads academic outputs through ApiClient. Each request runs in viewModelScope,
 * raises its own loading flag and clears it in finally, so the flag resets after success, a
 * rejected response or a thrown exception. Failures never change the stored data and are reported
 * only as toasts. The session, read once at construction, decides whether academic outputs may be
 * loaded and in which scope.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.AcademicOutputsResponse
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.ResearchProjectDetailResponse
import com.brareto.lab.data.api.TaskProgressRequest
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Loaded from SessionStore only once, when the view model is created.
     */
    private val _session          = MutableStateFlow(SessionStore.load(application))
    private val _taskUpdating     = MutableStateFlow(false)
    private val _researchDetail = MutableStateFlow<ResearchProjectDetailResponse?>(null)
    private val _researchDetailLoading = MutableStateFlow(false)
    private val _academicOutputs = MutableStateFlow<AcademicOutputsResponse?>(null)
    val academicOutputs: StateFlow<AcademicOutputsResponse?> = _academicOutputs
    private val _academicScope = MutableStateFlow("mine")
    private val _academicLoading = MutableStateFlow(false)

    fun loadResearchProjectDetail(id: Int) {
        viewModelScope.launch {
            _researchDetailLoading.value = true
            try {
                val resp = ApiClient.get().getResearchProjectDetail(id)
                val body = resp.body()
                // A response counts as valid only if the HTTP call succeeded and the body says ok;
                // an HTTP 200 with ok false shows an error toast instead.
                if (resp.isSuccessful && body?.ok == true) {
                    _researchDetail.value = body
                } else {
                    emitToast(extractError(resp, "Không có quyền truy cập đề tài này"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi tải chi tiết đề tài.")
            } finally {
                _researchDetailLoading.value = false
            }
        }
    }

    fun updateResearchTaskProgress(
        researchProjectId: Int, taskId: Int,
        progress: Int, status: String, comment: String, onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            _taskUpdating.value = true
            try {
                val resp = ApiClient.get().updateResearchTaskProgress(taskId, TaskProgressRequest(progress, status, comment.trim()))
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    emitToast(body.message ?: "Đã cập nhật tiến độ sản phẩm!")
                    // The detail reload starts its own coroutine, so onDone runs without waiting
                    // for the fresh detail.
                    loadResearchProjectDetail(researchProjectId)
                    loadResearchProjects()
                    onDone()
                } else {
                    // An error text from the parsed body wins over the message built by
                    // extractError.
                    val msg = body?.error ?: extractError(resp, "Cập nhật thất bại")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi mạng khi cập nhật sản phẩm.")
            } finally {
                _taskUpdating.value = false
            }
        }
    }

    fun loadAcademicOutputs(q: String = "", scope: String = _academicScope.value) {
        // Without the publications capability the call returns at once and leaves all state
        // untouched.
        if (!_session.value.capabilities.canViewPublications) return
        // Only users who may supervise everyone get the "all" scope
        val safeScope = if (scope == "all" && _session.value.capabilities.canSuperviseAll) "all" else "mine"
        // Example: a request for "all" from a user lacking canSuperviseAll becomes "mine". It is
        // stored before the request, so a later call using the default scope reuses it.
        _academicScope.value = safeScope
        viewModelScope.launch {
            _academicLoading.value = true
            try {
                // A blank or whitespace-only query is sent as null.
                val resp = ApiClient.get().getAcademicOutputs(q.trim().takeIf { it.isNotEmpty() }, safeScope)
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    _academicOutputs.value = body
                    // The scope the server reports replaces the requested one.
                    _academicScope.value = body.scope
                } else {
                    emitToast(extractError(resp, "Không tải được Công bố & SHTT"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối tải Công bố & SHTT.")
            } finally {
                _academicLoading.value = false
            }
        }
    }

}
