package com.brareto.lab.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.AcademicOutputsResponse
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.api.CapabilitiesDto
import com.brareto.lab.data.api.ChatMessageDto
import com.brareto.lab.data.api.ConversationItemDto
import com.brareto.lab.data.api.DirectoryMemberDto
import com.brareto.lab.data.api.ElnDetailResponse
import com.brareto.lab.data.api.ElnExperimentItemDto
import com.brareto.lab.data.api.FacilitiesOverviewResponse
import com.brareto.lab.data.api.FinanceSummaryResponse
import com.brareto.lab.data.api.LoginRequest
import com.brareto.lab.data.api.MyTaskItemDto
import com.brareto.lab.data.api.MyTasksSummaryDto
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.data.api.NotificationsFeedResponse
import com.brareto.lab.data.api.ProjectDetailResponse
import com.brareto.lab.data.api.ProjectItemDto
import com.brareto.lab.data.api.ResearchProjectDetailResponse
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.data.api.UserProfileDto
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.worker.ReminderSyncWorker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import retrofit2.Response

// This file is one part of the MainViewModel class. It holds the state flows and their
// getters, the error and toast helpers, the memory reset, and the login flow.
// Used here, declared in other parts:
//   fun refreshAll()
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application-level context, kept for scheduling the reminder worker after a successful login.
     */
    private val appContext = application.applicationContext
    private val store = SessionStore(application)

    /**
     * The saved session is read synchronously with runBlocking when the ViewModel is created, so
     * the flow starts with the stored value; after a successful login it is replaced by whatever
     * the store returns.
     */
    private val _session = MutableStateFlow(runBlocking { store.getSession() })
    /**
     * authLoading is true only while a login coroutine runs; authError holds the message to show,
     * with null meaning no error.
     */
    private val _authLoading = MutableStateFlow(false)
    private val _authError = MutableStateFlow<String?>(null)

    private val _badges = MutableStateFlow(BadgesDto())
    val badges: StateFlow<BadgesDto> = _badges.asStateFlow()

    // ELN
    private val _elnList = MutableStateFlow<List<ElnExperimentItemDto>>(emptyList())
    /**
     * Scope strings start as "mine", and clearAllMemoryData puts them back to "mine".
     */
    private val _elnScope = MutableStateFlow("mine")
    private val _elnDetail = MutableStateFlow<ElnDetailResponse?>(null)

    // Projects
    private val _projects = MutableStateFlow<List<ProjectItemDto>>(emptyList())
    private val _projectsScope = MutableStateFlow("mine")
    private val _projectDetail = MutableStateFlow<ProjectDetailResponse?>(null)

    // Задачи текущего пользователя
    private val _myTasks = MutableStateFlow<List<MyTaskItemDto>>(emptyList())
    private val _myTasksSummary = MutableStateFlow(MyTasksSummaryDto())

    // Research
    private val _researchProjects = MutableStateFlow<List<ResearchProjectItemDto>>(emptyList())
    private val _researchScope = MutableStateFlow("mine")
    private val _researchDetail = MutableStateFlow<ResearchProjectDetailResponse?>(null)

    // Academic
    private val _academicOutputs = MutableStateFlow<AcademicOutputsResponse?>(null)
    private val _academicScope = MutableStateFlow("mine")

    // Facilities / Finance
    private val _facilities = MutableStateFlow<FacilitiesOverviewResponse?>(null)
    private val _facilitiesLoading = MutableStateFlow(false)
    val facilitiesLoading: StateFlow<Boolean> = _facilitiesLoading.asStateFlow()

    private val _financeSummary = MutableStateFlow<FinanceSummaryResponse?>(null)
    val financeSummary: StateFlow<FinanceSummaryResponse?> = _financeSummary.asStateFlow()
    private val _financeLoading = MutableStateFlow(false)
    val financeLoading: StateFlow<Boolean> = _financeLoading.asStateFlow()

    // Notes
    private val _notes = MutableStateFlow<List<NoteItemDto>>(emptyList())
    val notes: StateFlow<List<NoteItemDto>> = _notes.asStateFlow()
    private val _notesLoading = MutableStateFlow(false)
    val notesLoading: StateFlow<Boolean> = _notesLoading.asStateFlow()

    // Directory
    private val _directoryMembers = MutableStateFlow<List<DirectoryMemberDto>>(emptyList())
    val directoryMembers: StateFlow<List<DirectoryMemberDto>> = _directoryMembers.asStateFlow()
    private val _directoryLoading = MutableStateFlow(false)
    val directoryLoading: StateFlow<Boolean> = _directoryLoading.asStateFlow()

    // Conversations
    private val _conversations = MutableStateFlow<List<ConversationItemDto>>(emptyList())
    val conversations: StateFlow<List<ConversationItemDto>> = _conversations.asStateFlow()
    private val _conversationsLoading = MutableStateFlow(false)
    /**
     * The conversations loading flag is exposed under the name chatLoading.
     */
    val chatLoading: StateFlow<Boolean> = _conversationsLoading.asStateFlow()
    private val _activeMessages = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    val activeMessages: StateFlow<List<ChatMessageDto>> = _activeMessages.asStateFlow()
    private val _chatSending = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending.asStateFlow()

    // Notifications
    private val _notifFeed = MutableStateFlow<NotificationsFeedResponse?>(null)
    val notifFeed: StateFlow<NotificationsFeedResponse?> = _notifFeed.asStateFlow()
    private val _notifLoading = MutableStateFlow(false)
    val notifLoading: StateFlow<Boolean> = _notifLoading.asStateFlow()

    // Misc
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    // ---------- Экспортируемые helper’ы для экранов ----------

    fun emitToast(msg: String) {
        // tryEmit never suspends, so this can be called from any thread or non-coroutine code.
        _toast.tryEmit(msg)
    }

    /** Извлекает понятное сообщение об ошибке из ответа сервера (если есть). */
    private fun extractError(resp: Response<*>, fallback: String): String {
        // Reads the error body once, parses it as JSON and returns its "error" field when
        // non-blank; otherwise, or on any exception, returns the fallback plus the status code,
        // e.g. a 500 with an HTML body makes JSONObject throw and yields "Đăng nhập không thành
        // công (HTTP 500)".
        return try {
            val raw = resp.errorBody()?.string().orEmpty()
            if (raw.isNotBlank()) {
                val j = JSONObject(raw)
                // optString returns an empty string when the key is absent, which sends control to
                // the fallback line below.
                val e = j.optString("error")
                if (e.isNotBlank()) return e
            }
            "$fallback (HTTP ${resp.code()})"
        } catch (_: Throwable) {
            "$fallback (HTTP ${resp.code()})"
        }
    }

    // ---------- Session / Auth ----------

    /** Сбрасывает ВСЕ кэшированные данные разделов в памяти (список/деталь/скоуп/сводки). */
    private fun clearAllMemoryData() {
        // Every list, detail, scope, summary and the badge counters return to their initial
        // values; loading flags and _session are not changed here.
        _elnList.value = emptyList()
        _elnDetail.value = null
        _elnScope.value = "mine"

        _projects.value = emptyList()
        _projectDetail.value = null
        _projectsScope.value = "mine"
        _myTasks.value = emptyList()
        _myTasksSummary.value = MyTasksSummaryDto()

        _researchProjects.value = emptyList()
        _researchDetail.value = null
        _researchScope.value = "mine"

        _academicOutputs.value = null
        _academicScope.value = "mine"

        _facilities.value = null
        _financeSummary.value = null
        _notes.value = emptyList()

        _directoryMembers.value = emptyList()

        _conversations.value = emptyList()
        _activeMessages.value = emptyList()

        _notifFeed.value = null
        _badges.value = BadgesDto()
    }

    fun login(email: String, password: String, baseUrl: String) {
        // Blank input is rejected before any coroutine starts, so authLoading never turns on and
        // no request is sent.
        if (email.isBlank() || password.isBlank()) {
            _authError.value = "Vui lòng nhập email/tên đăng nhập và mật khẩu."
            return
        }
        viewModelScope.launch {
            _authLoading.value = true
            _authError.value = null
            try {
                // configure runs before ApiClient.get() so the login request goes to the
                // normalized URL the user typed, with null passed as its second argument.
                val normalized = ApiClient.normalizeBaseUrl(baseUrl)
                ApiClient.configure(normalized, null)
                // For example, a blank manufacturer and model give " ", which trim turns into "",
                // and ifBlank below replaces with "Android".
                val device = (Build.MANUFACTURER + " " + Build.MODEL).trim()
                val resp = ApiClient.get().login(
                    LoginRequest(
                        email = email.trim(),
                        password = password,
                        deviceName = device.ifBlank { "Android" },
                        appVersion = "2.1.0"
                    )
                )
                val body = resp.body()
                val token = body?.token
                // Success needs all four conditions: a 2xx status, a parsed body, ok set to true
                // and a non-blank token; a 200 reply with ok false goes to the else branch.
                if (resp.isSuccessful && body != null && body.ok && !token.isNullOrBlank()) {
                    // A missing user becomes a default UserProfileDto, so id, names, role and
                    // email come from its defaults.
                    val user = body.user ?: UserProfileDto()
                    // When the server sends no organization, the fixed name "Example Lab Group" is
                    // stored.
                    val orgName = body.organization?.name ?: "Example Lab Group"
                    // При отсутствии блока — осторожный дефолт.
                    val caps = body.capabilities ?: CapabilitiesDto(
                        projectsSelfOwned = user.canSendReminders
                    )
                    // Очищаем кеш ДО сохранения нового сеанса → нет «утечки» данных прошлого пользователя.
                    clearAllMemoryData()
                    // The normalized URL is saved, not the raw input; name falls back to username
                    // when fullName is blank, and email falls back to the trimmed typed email.
                    store.saveLogin(
                        token = token,
                        baseUrl = normalized,
                        userId = user.id,
                        name = user.fullName.ifBlank { user.username },
                        position = user.roleLabel,
                        email = user.email.ifBlank { email.trim() },
                        org = orgName,
                        capabilities = caps
                    )
                    // The session is read back from the store after saving, so the flow mirrors
                    // the persisted data, including the remindersEnabled flag checked below.
                    _session.value = store.getSession()
                    // Счётчики сразу после входа
                    body.badges?.let { _badges.value = it }
                    // The reminder worker is scheduled only when the new session has reminders
                    // enabled; nothing here cancels an earlier schedule.
                    if (_session.value.remindersEnabled) {
                        ReminderSyncWorker.schedule(appContext)
                    }
                    // The greeting uses the same fullName-or-username rule as the saved name.
                    emitToast("Chào mừng ${user.fullName.ifBlank { user.username }}!")
                    // refreshAll runs last, after the memory reset and the session update, so
                    // every reload uses the new session.
                    refreshAll()
                } else {
                    // A server error field in a parsed body wins; a body with a null error, or no
                    // body, falls to extractError and its HTTP code message.
                    _authError.value = body?.error ?: extractError(resp, "Đăng nhập không thành công")
                }
            } catch (e: Exception) {
                // Any exception from normalization, the request or the store ends here as a
                // connection message; when localizedMessage is null, "Kiểm tra mạng" is shown.
                _authError.value = "Không thể kết nối máy chủ: ${e.localizedMessage ?: "Kiểm tra mạng"}"
            } finally {
                // Runs on every path, success, rejection or exception, so the loading indicator
                // always turns off.
                _authLoading.value = false
            }
        }
    }

}
