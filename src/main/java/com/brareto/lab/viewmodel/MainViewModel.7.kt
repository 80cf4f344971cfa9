/*
 * Runs the network calls that update task progress, create project tasks and load research
 * projects, each launched in viewModelScope so callers return at once. The two task calls share
 * one busy flag, which is set when the coroutine starts and cleared in finally. On success they
 * show a toast, refresh the project detail, project list and task list, and then run the caller's
 * onDone. Research loading first checks the session capabilities and fixes the scope, then stores
 * the list, the summary and the scope the server returns. A failed response or any exception only
 * shows a toast, so nothing is thrown back to the caller.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.data.api.ResearchProjectsSummaryDto
import com.brareto.lab.data.api.TaskCreateRequest
import com.brareto.lab.data.api.TaskProgressRequest
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// This file shows part of the MainViewModel class. This part holds the functions that
// send task progress updates, create project tasks and load research projects, and the
// state fields they write to. The members listed below are declared in other parts.
//   fun emitToast(msg: String)
//   fun extractError(resp: Response<*>, fallback: String): String
//   fun loadProjects(...)
//   fun loadProjectDetail(projectId: Int)
//   fun loadMyTasks(...)
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    /**
     * The session is read from the store once, at construction, and loadResearchProjects later
     * reads capabilities from this value.
     */
    private val _session = MutableStateFlow(sessionStore.readSession())
    val session: StateFlow<SavedSession> = _session

    /**
     * This busy flag is shared by updateTaskProgress and createProjectTask and is true while
     * either request is in flight.
     */
    private val _taskUpdating = MutableStateFlow(false)

    private val _researchProjects = MutableStateFlow<List<ResearchProjectItemDto>>(emptyList())
    val researchProjects: StateFlow<List<ResearchProjectItemDto>> = _researchProjects
    private val _researchProjectsSummary = MutableStateFlow(ResearchProjectsSummaryDto())

    /**
     * This scope is only ever set to "mine", "all" or the server's reply, and it is the default
     * scope for the next loadResearchProjects call.
     */
    private val _researchScope = MutableStateFlow("mine")

    private val _researchLoading = MutableStateFlow(false)
    
    /**
     * projectId may be null, and only a positive value reloads the detail; with null or 0 the
     * project list and tasks are still reloaded.
     */
    fun updateTaskProgress(projectId: Int?, taskId: Int, progress: Int, status: String, comment: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _taskUpdating.value = true
            try {
                val api = ApiClient.get()
                val resp = api.updateTaskProgress(taskId, TaskProgressRequest(progress, status, comment.trim()))
                val data = resp.body()
                // Success needs an HTTP success, a non-null body and ok exactly true, so a null ok
                // counts as failure.
                if (resp.isSuccessful && data != null && data.ok == true) {
                    emitToast(data.message ?: "Đã cập nhật tiến độ $progress%!")
                    if (projectId != null && projectId > 0) {
                        loadProjectDetail(projectId)
                    }
                    loadProjects()
                    loadMyTasks()
                    // onDone runs only on success, after the reload calls.
                    onDone()
                } else {
                    // The server's error field is preferred, and extractError with the fallback
                    // text is used only when it is null.
                    emitToast(data?.error ?: extractError(resp, "Cập nhật tiến độ thất bại"))
                }
            } catch (_: Exception) {
                emitToast("Lỗi mạng khi cập nhật tiến độ.")
            } finally {
                _taskUpdating.value = false
            }
        }
    }

    fun createProjectTask(projectId: Int, title: String, description: String, priority: String, dueDate: String, onDone: () -> Unit = {}) {
        // A blank title returns before any request is sent or the busy flag changes.
        if (title.isBlank()) {
            emitToast("Vui lòng nhập tên công việc.")
            return
        }
        viewModelScope.launch {
            _taskUpdating.value = true
            try {
                val api = ApiClient.get()
                // Title, description and dueDate are trimmed, but priority is sent as given.
                val resp = api.createProjectTask(projectId, TaskCreateRequest(title.trim(), description.trim(), priority, dueDate.trim()))
                val data = resp.body()
                if (resp.isSuccessful && data != null && data.ok == true) {
                    emitToast(data.message ?: "Đã thêm công việc mới!")
                    loadProjectDetail(projectId)
                    loadProjects()
                    loadMyTasks()
                    onDone()
                } else {
                    emitToast(data?.error ?: extractError(resp, "Tạo công việc thất bại"))
                }
            } catch (_: Exception) {
                emitToast("Lỗi mạng khi tạo công việc.")
            } finally {
                _taskUpdating.value = false
            }
        }
    }

    fun loadResearchProjects(q: String = "", status: String = "", scope: String = _researchScope.value) {
        val caps = _session.value.capabilities
        // Without view permission this returns without changing the scope or the loading flag.
        if (!caps.canViewResearchProjects) return
        // For example, "all" without canSuperviseAll becomes "mine", and any value other than
        // "all" also becomes "mine".
        val normalizedScope = if (scope == "all" && caps.canSuperviseAll) "all" else "mine"
        _researchScope.value = normalizedScope
        viewModelScope.launch {
            _researchLoading.value = true
            try {
                val api = ApiClient.get()
                // A query that is blank after trimming and an empty status are sent as null.
                // Status is not trimmed, so a value of only spaces is sent unchanged.
                val resp = api.getResearchProjects(q.trim().ifEmpty { null }, status.ifEmpty { null }, normalizedScope)
                val data = resp.body()
                if (resp.isSuccessful && data != null && data.ok == true) {
                    _researchProjects.value = data.researchProjects
                    _researchProjectsSummary.value = data.summary
                    // The scope in the server's reply replaces the one that was requested.
                    _researchScope.value = data.scope
                } else {
                    // On failure the previous list and summary are kept.
                    emitToast(extractError(resp, "Không tải được Đề tài KH&CN"))
                }
            } catch (_: Exception) {
                emitToast("Lỗi kết nối tải Đề tài KH&CN.")
            } finally {
                _researchLoading.value = false
            }
        }
    }
}
