/*
 * A view model that holds the project list, one project's detail and the user's task list as state
 * flows, each filled by a loader coroutine in viewModelScope that calls ApiClient. Every loader
 * sets its loading flag, makes the request, replaces state only when the HTTP call succeeded and
 * the body's ok flag is true, and clears the flag in finally. Repeated calls launch separate
 * coroutines, so whichever finishes last sets the state.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.MyTaskItemDto
import com.brareto.lab.data.api.MyTasksSummaryDto
import com.brareto.lab.data.api.ProjectDetailResponse
import com.brareto.lab.data.api.ProjectItemDto
import com.brareto.lab.data.api.ProjectsSummaryDto
import com.brareto.lab.data.local.SavedSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Starts as a default SavedSession; loadProjects reads its capabilities at call time to decide
     * the scope.
     */
    private val _session = MutableStateFlow(SavedSession())

    private val _projects = MutableStateFlow<List<ProjectItemDto>>(emptyList())
    val projects: StateFlow<List<ProjectItemDto>> = _projects.asStateFlow()

    private val _projectsSummary = MutableStateFlow(ProjectsSummaryDto())
    /**
     * Holds the requested scope as soon as loadProjects is called and is overwritten by the scope
     * the server reports on success.
     */
    private val _projectsScope = MutableStateFlow("mine") // "mine" or "all"
    private val _projectsLoading = MutableStateFlow(false)

    private val _projectDetail = MutableStateFlow<ProjectDetailResponse?>(null)
    val projectDetail: StateFlow<ProjectDetailResponse?> = _projectDetail.asStateFlow()
    private val _projectDetailLoading = MutableStateFlow(false)

    private val _myTasks = MutableStateFlow<List<MyTaskItemDto>>(emptyList())
    val myTasks: StateFlow<List<MyTaskItemDto>> = _myTasks.asStateFlow()

    private val _myTasksSummary = MutableStateFlow(MyTasksSummaryDto())
    private val _myTasksLoading = MutableStateFlow(false)

    // --- Loaders ---

    fun loadProjects(
        q: String = "",
        status: String = "",
        projectType: String = "",
        overdueOnly: Boolean = false,
        scope: String = "mine",
    ) {
        // The "all" scope is only allowed for sessions that can supervise all projects
        val safeScope = if (scope == "all" && _session.value.capabilities.canSuperviseAll) "all" else "mine"
        // Set before the request starts, so the chosen scope is visible while loading; for
        // example, asking for "all" without canSuperviseAll stores "mine".
        _projectsScope.value = safeScope
        viewModelScope.launch {
            _projectsLoading.value = true
            try {
                // Blank filters are sent as null; q is trimmed first, so "  " becomes null, while
                // status and projectType are not trimmed, and overdueOnly becomes 1 or null.
                val resp = ApiClient.get().getProjects(
                    q = q.trim().ifEmpty { null },
                    status = status.ifEmpty { null },
                    projectType = projectType.ifEmpty { null },
                    overdue = if (overdueOnly) 1 else null,
                    scope = safeScope,
                )
                val body = resp.body()
                // Both checks must pass, so a 200 reply with ok false still takes the error path.
                if (resp.isSuccessful && body?.ok == true) {
                    _projects.value = body.projects
                    _projectsSummary.value = body.summary
                    // The server's scope replaces the requested one even if they differ.
                    _projectsScope.value = body.scope
                } else {
                    emitToast(extractError(resp, "Không tải được danh sách dự án"))
                }
            } catch (e: Exception) {
                // When the exception has no localized message, the text "Offline" is shown.
                emitToast("Lỗi kết nối tải dự án: ${e.localizedMessage ?: "Offline"}")
            } finally {
                // Runs on success, on an error reply and on an exception, so the flag is always
                // reset.
                _projectsLoading.value = false
            }
        }
    }

    fun loadProjectDetail(projectId: Int) {
        viewModelScope.launch {
            _projectDetailLoading.value = true
            try {
                val resp = ApiClient.get().getProjectDetail(projectId)
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    // On failure the previous detail is kept, so a failed load for another id
                    // leaves the earlier project showing.
                    _projectDetail.value = body
                } else {
                    emitToast(extractError(resp, "Bạn không có quyền truy cập dự án này"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối tải chi tiết dự án.")
            } finally {
                _projectDetailLoading.value = false
            }
        }
    }

    /**
     * status is sent unchanged, defaulting to "ACTIVE", while q is trimmed and sent as null when
     * blank.
     */
    fun loadMyTasks(status: String = "ACTIVE", q: String = "") {
        viewModelScope.launch {
            _myTasksLoading.value = true
            try {
                val resp = ApiClient.get().getMyTasks(
                    status = status,
                    q = q.trim().ifEmpty { null },
                )
                val body = resp.body()
                // Unlike the other loaders, a non-ok reply shows no toast, and the list and
                // summary stay as they were.
                if (resp.isSuccessful && body?.ok == true) {
                    _myTasks.value = body.tasks
                    _myTasksSummary.value = body.summary
                }
            } catch (e: Exception) {
                // Failures are ignored silently; the current task list is kept
            } finally {
                _myTasksLoading.value = false
            }
        }
    }

}
