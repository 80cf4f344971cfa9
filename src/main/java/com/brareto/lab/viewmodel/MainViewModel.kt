/*
 * Holds all screen state for the app as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. On creation it restores the stored session, points
 * ApiClient at that session's server and token, lowers the bootstrapping flag, and then calls
 * refreshAll when someone is logged in. Each feature area (ELN, projects, tasks, research,
 * academic outputs, facilities, finance, notes, directory, chat, notifications) follows the same
 * pattern of data, loading flag and, where present, a scope string and a detail slot. One-off UI
 * messages travel on a separate SharedFlow, so they are not replayed the way state is.
 *
 * Keeps the signed-in session, badge counts and an auth-error message as state flows for screens
 * to observe. Changes go to SessionStore first, then the session flow is reread from it, so the
 * flow mirrors what is stored.
 *
 * The view model drives an ELN screen. It loads an experiment list, with the scope checked against
 * the session's capabilities, and loads one experiment's detail together with a locally stored
 * offline draft. It also quick-saves measurement sessions. Each operation launches a coroutine in
 * viewModelScope, raises its own loading flag, lowers it in finally, and reports failures through
 * emitToast. A successful quick-save clears the stored draft and reloads the detail, the list and
 * the notifications; an exception stores the request as a draft, which a later detail load reads
 * back from SessionStore.
 *
 * Runs save, discard, upload and reminder actions for an ELN experiment, each as a coroutine on
 * viewModelScope, and reports every outcome through emitToast. Drafts go through SessionStore, and
 * _offlineDraft mirrors what was last stored or cleared. Uploads and reminders go through
 * ApiClient. _mediaUploading marks an upload in flight.
 *
 * A view model that holds the project list, one project's detail and the user's task list as state
 * flows, each filled by a loader coroutine in viewModelScope that calls ApiClient. Every loader
 * sets its loading flag, makes the request, replaces state only when the HTTP call succeeded and
 * the body's ok flag is true, and clears the flag in finally. Repeated calls launch separate
 * coroutines, so whichever finishes last sets the state.
 *
 * Runs the network calls that update task progress, create project tasks and load research
 * projects, each launched in viewModelScope so callers return at once. The two task calls share
 * one busy flag, which is set when the coroutine starts and cleared in finally. On success they
 * show a toast, refresh the project detail, project list and task list, and then run the caller's
 * onDone. Research loading first checks the session capabilities and fixes the scope, then stores
 * the list, the summary and the scope the server returns. A failed response or any exception only
 * shows a toast, so nothing is thrown back to the caller.
 *
 * Holds screen state as StateFlows and fetches research project detail, updates research task
 * progress and loads academic outputs through ApiClient. Each request runs in viewModelScope,
 * raises its own loading flag and clears it in finally, so the flag resets after success, a
 * rejected response or a thrown exception. Failures never change the stored data and are reported
 * only as toasts. The session, restored in init, decides whether academic outputs may be
 * loaded and in which scope.
 *
 * Sends manuscript progress updates and equipment usage logs to the API, and loads the equipment
 * and lab overview into a state flow. Each action launches in viewModelScope. It raises a busy
 * flag, clears it in finally whatever the outcome, and reports results through emitToast. A
 * successful write reloads the related list and then calls the caller's onDone. Loading facilities
 * is gated by the session's capabilities.
 *
 * Loads finance, notes, member directory, conversation and chat-message data from ApiClient inside
 * viewModelScope coroutines and publishes the results through MutableStateFlow fields. Most calls
 * follow one shape: raise a loading flag, call the API, accept the body only when the HTTP call
 * succeeded, the body is non-null and body.ok is true, then clear the flag in finally. Failures
 * either become a toast built by extractError with a fallback text, or are dropped silently.
 * Finance and notes are gated by the capabilities of the current session value. Note saves and
 * deletes re-run loadNotes, and the conversation load also feeds the total unread count into the
 * badges.
 *
 * Holds the screen state for chat, notifications, badge counts and the session in
 * MutableStateFlows, and changes it from coroutines in viewModelScope. Chat sends call ApiClient,
 * append the message the server returns to the active list, then run the caller's callback and
 * loadConversations. Loading the feed stores the response and rebuilds the badge counts from its
 * summary. The reminders toggle writes SessionStore first, then reloads the session and schedules
 * or cancels ReminderSyncWorker.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.BuildConfig
import com.brareto.lab.data.api.AcademicOutputsResponse
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.api.CapabilitiesDto
import com.brareto.lab.data.api.ChatMessageDto
import com.brareto.lab.data.api.ChatSendRequest
import com.brareto.lab.data.api.ConversationItemDto
import com.brareto.lab.data.api.DirectoryMemberDto
import com.brareto.lab.data.api.ElnDetailResponse
import com.brareto.lab.data.api.ElnExperimentItemDto
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.api.ElnSummaryDto
import com.brareto.lab.data.api.FacilitiesOverviewResponse
import com.brareto.lab.data.api.FacilityLogUsageRequest
import com.brareto.lab.data.api.FinanceSummaryResponse
import com.brareto.lab.data.api.LoginRequest
import com.brareto.lab.data.api.ManuscriptProgressRequest
import com.brareto.lab.data.api.MyTaskItemDto
import com.brareto.lab.data.api.MyTasksSummaryDto
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.data.api.NoteSaveRequest
import com.brareto.lab.data.api.NotificationsFeedResponse
import com.brareto.lab.data.api.ProjectDetailResponse
import com.brareto.lab.data.api.ProjectItemDto
import com.brareto.lab.data.api.ProjectsSummaryDto
import com.brareto.lab.data.api.ResearchProjectDetailResponse
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.data.api.ResearchProjectsSummaryDto
import com.brareto.lab.data.api.SendReminderRequest
import com.brareto.lab.data.api.StartDmRequest
import com.brareto.lab.data.api.TaskCreateRequest
import com.brareto.lab.data.api.TaskProgressRequest
import com.brareto.lab.data.api.UserProfileDto
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import com.brareto.lab.worker.ReminderSyncWorker
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.Response
import com.brareto.lab.viewmodel.markNotificationsRead as markNotificationsReadRequest

/**
 * AndroidViewModel is used so the application context is available without holding an Activity,
 * and that context outlives configuration changes just as this ViewModel does.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context, not an Activity context, is kept so the SessionStore below cannot
     * pin a destroyed screen in memory.
     * Application-level context, kept for scheduling the reminder worker after a successful login.
     */
    private val appContext = application.applicationContext
    /**
     * The single source of the persisted session, read once in init.
     */
    private val store = SessionStore(appContext)

    // ── State flows ──────────────────────────────────────────────────────────
    /**
     * Starts as a default SavedSession; loadProjects reads its capabilities at call time to decide
     * the scope. init replaces it with the stored session, and after a successful login it is
     * replaced by whatever the store returns. Capabilities are read from its current value on
     * every call, so a later change to _session affects the next load.
     */
    private val _session        = MutableStateFlow(SavedSession())
    /**
     * Starts as a default SavedSession until init replaces it, so observers must not treat the
     * initial value as the real stored session.
     * Read-only view of _session; only this class replaces its value.
     */
    val session: StateFlow<SavedSession> = _session.asStateFlow()

    /** True until the saved session has been read */
    private val _isBootstrapping = MutableStateFlow(true)
    /**
     * Observers can gate a splash screen on this, because the stored session is loaded
     * asynchronously after construction.
     */
    val isBootstrapping: StateFlow<Boolean> = _isBootstrapping.asStateFlow()

    /**
     * The loading flag and error value for sign-in work are kept apart, so an error can stay
     * visible after loading ends.
     * authLoading is true only while a login coroutine runs; authError holds the message to show,
     * with null meaning no error.
     */
    private val _authLoading    = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()

    private val _authError      = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    /**
     * Starts from a default BadgesDto rather than null, so counters can be read before any fetch
     * completes.
     * loadConversations replaces only the unreadMessages field through copy, so other badge counts
     * are kept; each successful feed load replaces it as a whole, so no count from an earlier
     * state carries over.
     */
    private val _badges         = MutableStateFlow(BadgesDto())
    val badges: StateFlow<BadgesDto> = _badges.asStateFlow()

    // ELN
    /**
     * The list and its summary are separate flows, so the summary can change without the list
     * being re-sent to observers.
     */
    private val _elnList        = MutableStateFlow<List<ElnExperimentItemDto>>(emptyList())
    val elnList: StateFlow<List<ElnExperimentItemDto>> = _elnList.asStateFlow()
    private val _elnSummary     = MutableStateFlow(ElnSummaryDto())
    val elnSummary: StateFlow<ElnSummaryDto> = _elnSummary.asStateFlow()
    /**
     * The scope starts as "mine" here and in the other three scope flows, so each list begins in
     * the same filter until it is changed.
     * Scope strings start as "mine", and clearAllMemoryData puts them back to "mine".
     * Starts at the restricted "mine" scope until loadExperiments stores the scope it actually
     * used.
     */
    private val _elnScope       = MutableStateFlow("mine")
    val elnScope: StateFlow<String> = _elnScope.asStateFlow()
    private val _elnLoading     = MutableStateFlow(false)
    val elnLoading: StateFlow<Boolean> = _elnLoading.asStateFlow()
    /**
     * A null value means no detail is loaded, and elnDetailLoading reports whether a fetch is
     * under way.
     */
    private val _elnDetail      = MutableStateFlow<ElnDetailResponse?>(null)
    val elnDetail: StateFlow<ElnDetailResponse?> = _elnDetail.asStateFlow()
    private val _elnDetailLoading = MutableStateFlow(false)
    val elnDetailLoading: StateFlow<Boolean> = _elnDetailLoading.asStateFlow()

    /**
     * Offline ELN draft.
     * Null after a discard or before any draft is saved here.
     */
    private val _offlineDraft   = MutableStateFlow<ElnQuickSaveRequest?>(null)
    val offlineDraft: StateFlow<ElnQuickSaveRequest?> = _offlineDraft.asStateFlow()
    /** True while an ELN save is in flight */
    private val _elnSaving      = MutableStateFlow(false)
    val elnSaving: StateFlow<Boolean> = _elnSaving.asStateFlow()
    /** True while a media upload is in flight */
    private val _mediaUploading = MutableStateFlow(false)
    val mediaUploading: StateFlow<Boolean> = _mediaUploading.asStateFlow()

    // Projects
    /**
     * The projects area repeats the ELN layout, with a list, a summary, a scope, a loading flag
     * and a nullable detail slot.
     */
    private val _projects        = MutableStateFlow<List<ProjectItemDto>>(emptyList())
    val projects: StateFlow<List<ProjectItemDto>> = _projects.asStateFlow()
    private val _projectsSummary = MutableStateFlow(ProjectsSummaryDto())
    val projectsSummary: StateFlow<ProjectsSummaryDto> = _projectsSummary.asStateFlow()
    /**
     * Holds the requested scope as soon as loadProjects is called and is overwritten by the scope
     * the server reports on success.
     */
    private val _projectsScope   = MutableStateFlow("mine") // "mine" or "all"
    val projectsScope: StateFlow<String> = _projectsScope.asStateFlow()
    private val _projectsLoading = MutableStateFlow(false)
    val projectsLoading: StateFlow<Boolean> = _projectsLoading.asStateFlow()
    /**
     * A null value means no project is open, and the value is independent of the projects list
     * above.
     */
    private val _projectDetail   = MutableStateFlow<ProjectDetailResponse?>(null)
    val projectDetail: StateFlow<ProjectDetailResponse?> = _projectDetail.asStateFlow()
    private val _projectDetailLoading = MutableStateFlow(false)
    val projectDetailLoading: StateFlow<Boolean> = _projectDetailLoading.asStateFlow()
    /**
     * True while a task update is in flight.
     * This busy flag is shared by updateTaskProgress and createProjectTask and is true while
     * either request is in flight.
     */
    private val _taskUpdating    = MutableStateFlow(false)
    val taskUpdating: StateFlow<Boolean> = _taskUpdating.asStateFlow()

    // ── Personal task board ───────────────────────────────────────────────────
    private val _myTasks         = MutableStateFlow<List<MyTaskItemDto>>(emptyList())
    /**
     * The personal task board has no scope flow, unlike projects, ELN and research.
     */
    val myTasks: StateFlow<List<MyTaskItemDto>> = _myTasks.asStateFlow()
    private val _myTasksSummary  = MutableStateFlow(MyTasksSummaryDto())
    val myTasksSummary: StateFlow<MyTasksSummaryDto> = _myTasksSummary.asStateFlow()
    private val _myTasksLoading  = MutableStateFlow(false)
    val myTasksLoading: StateFlow<Boolean> = _myTasksLoading.asStateFlow()

    // Research
    /**
     * Research projects follow the same list, summary, scope and detail pattern as projects.
     */
    private val _researchProjects        = MutableStateFlow<List<ResearchProjectItemDto>>(emptyList())
    val researchProjects: StateFlow<List<ResearchProjectItemDto>> = _researchProjects.asStateFlow()
    private val _researchProjectsSummary = MutableStateFlow(ResearchProjectsSummaryDto())
    val researchProjectsSummary: StateFlow<ResearchProjectsSummaryDto> = _researchProjectsSummary.asStateFlow()
    /**
     * This scope is only ever set to "mine", "all" or the server's reply, and it is the default
     * scope for the next loadResearchProjects call.
     */
    private val _researchScope           = MutableStateFlow("mine")
    val researchScope: StateFlow<String> = _researchScope.asStateFlow()
    private val _researchLoading         = MutableStateFlow(false)
    val researchLoading: StateFlow<Boolean> = _researchLoading.asStateFlow()
    private val _researchDetail          = MutableStateFlow<ResearchProjectDetailResponse?>(null)
    val researchDetail: StateFlow<ResearchProjectDetailResponse?> = _researchDetail.asStateFlow()
    private val _researchDetailLoading   = MutableStateFlow(false)
    val researchDetailLoading: StateFlow<Boolean> = _researchDetailLoading.asStateFlow()

    // Academic
    /**
     * The whole academic outputs response is stored in one nullable value rather than a list plus
     * a summary, and null means it has not been fetched.
     */
    private val _academicOutputs  = MutableStateFlow<AcademicOutputsResponse?>(null)
    val academicOutputs: StateFlow<AcademicOutputsResponse?> = _academicOutputs.asStateFlow()
    private val _academicScope    = MutableStateFlow("mine")
    val academicScope: StateFlow<String> = _academicScope.asStateFlow()
    private val _academicLoading  = MutableStateFlow(false)
    val academicLoading: StateFlow<Boolean> = _academicLoading.asStateFlow()

    // Facilities
    private val _facilities        = MutableStateFlow<FacilitiesOverviewResponse?>(null)
    /**
     * Facilities and finance each hold one nullable response with its own loading flag, and they
     * share no state.
     */
    val facilities: StateFlow<FacilitiesOverviewResponse?> = _facilities.asStateFlow()
    /**
     * True only while a loadFacilities request is in flight.
     */
    private val _facilitiesLoading = MutableStateFlow(false)
    val facilitiesLoading: StateFlow<Boolean> = _facilitiesLoading.asStateFlow()
    private val _financeSummary = MutableStateFlow<FinanceSummaryResponse?>(null)
    /**
     * Stays null until the first accepted finance response; a failed load keeps the previous
     * summary.
     */
    val financeSummary: StateFlow<FinanceSummaryResponse?> = _financeSummary.asStateFlow()
    /**
     * Set to true for the whole request and reset in finally, so it also clears after an
     * exception.
     */
    private val _financeLoading = MutableStateFlow(false)
    val financeLoading: StateFlow<Boolean> = _financeLoading.asStateFlow()

    // Notes
    private val _notes        = MutableStateFlow<List<NoteItemDto>>(emptyList())
    /**
     * Notes start empty, so an empty list alone cannot tell "not loaded" from "no notes";
     * notesLoading is the only signal.
     * A failed or skipped load leaves the previous list in place rather than emptying it.
     */
    val notes: StateFlow<List<NoteItemDto>> = _notes.asStateFlow()
    private val _notesLoading = MutableStateFlow(false)
    val notesLoading: StateFlow<Boolean> = _notesLoading.asStateFlow()

    // Directory
    private val _directoryMembers  = MutableStateFlow<List<DirectoryMemberDto>>(emptyList())
    /**
     * Directory members are held as a flat list that starts empty.
     */
    val directoryMembers: StateFlow<List<DirectoryMemberDto>> = _directoryMembers.asStateFlow()
    private val _directoryLoading  = MutableStateFlow(false)
    val directoryLoading: StateFlow<Boolean> = _directoryLoading.asStateFlow()

    // Chat
    private val _conversations     = MutableStateFlow<List<ConversationItemDto>>(emptyList())
    val conversations: StateFlow<List<ConversationItemDto>> = _conversations.asStateFlow()
    /**
     * This flag is internal rather than private, so other code in the same module can set it
     * directly instead of going through this class.
     * Shared by loadConversations and non-silent loadChatMessages; when both overlap, whichever
     * finishes first sets it back to false.
     */
    internal val _chatLoading      = MutableStateFlow(false)
    /**
     * The conversations loading flag is exposed under the name chatLoading.
     */
    val chatLoading: StateFlow<Boolean> = _chatLoading.asStateFlow()
    /**
     * This holds the messages of the conversation currently open and, like _chatLoading, can be
     * written from elsewhere in the module.
     */
    internal val _activeMessages   = MutableStateFlow<List<ChatMessageDto>>(emptyList())
    val activeMessages: StateFlow<List<ChatMessageDto>> = _activeMessages.asStateFlow()
    /**
     * The sending flag is separate from chatLoading, so a send in progress does not hide or block
     * the loaded message list.
     * Shared by text and image sends; the finally blocks reset it after success, a server error or
     * an exception.
     */
    private val _chatSending       = MutableStateFlow(false)
    val chatSending: StateFlow<Boolean> = _chatSending.asStateFlow()

    // Notifications
    private val _notifFeed    = MutableStateFlow<NotificationsFeedResponse?>(null)
    /**
     * A null value means the notification feed has not been loaded yet.
     */
    val notifFeed: StateFlow<NotificationsFeedResponse?> = _notifFeed.asStateFlow()
    private val _notifLoading = MutableStateFlow(false)
    val notifLoading: StateFlow<Boolean> = _notifLoading.asStateFlow()

    /** One-shot messages for the UI */
    private val _toast = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * With no replay, a message emitted while nothing collects is lost rather than stored, and the
     * buffer of 8 lets tryEmit succeed without suspending while collectors fall behind.
     */
    val toast: SharedFlow<String> = _toast.asSharedFlow()

    // ── Init: restore the saved session if available ─────────────────────────
    init {
        // Launched in viewModelScope, so restoring the session is cancelled if the ViewModel is
        // cleared first.
        viewModelScope.launch {
            val saved = store.getSession()
            // The session is published before the login check, so observers receive the stored
            // value even when nobody is logged in.
            _session.value = saved

            // ApiClient is configured with the saved base URL and token before refreshAll runs, so
            // the refresh requests go to that server with that credential.
            if (saved.isLoggedIn) {
                // Configure ApiClient
                ApiClient.configure(saved.baseUrl, saved.token)
                // Done with splash gate; refresh data
                _isBootstrapping.value = false
                // The splash gate is lowered before refreshAll, so the UI shows straight away and
                // relies on the per-area loading flags while data arrives.
                refreshAll()
            } else {
                // Lowering the flag on this path too means a logged-out start never stays stuck on
                // the splash gate.
                _isBootstrapping.value = false
            }
        }
    }

    // ---------- Helpers exposed to the screens ----------

    fun emitToast(msg: String) {
        // tryEmit never suspends, so this can be called from any thread or non-coroutine code.
        _toast.tryEmit(msg)
    }

    /** Pulls a readable error message out of the server's response, when it has one. */
    internal fun extractError(resp: Response<*>, fallback: String): String {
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

    /** Resets ALL the areas' data cached in memory (lists, details, scopes, summaries). */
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
                        appVersion = BuildConfig.VERSION_NAME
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
                    // Without the block, a cautious default.
                    val caps = body.capabilities ?: CapabilitiesDto(
                        canSendReminders = user.canSendReminders
                    )
                    // The cache is cleared BEFORE the new session is saved → no "leak" of the previous user's data.
                    clearAllMemoryData()
                    // The normalized URL is saved, not the raw input; name falls back to username
                    // when fullName is blank, and email falls back to the trimmed typed email.
                    store.saveLogin(
                        token = token,
                        baseUrl = normalized,
                        userId = user.id,
                        fullName = user.fullName.ifBlank { user.username },
                        roleLabel = user.roleLabel,
                        email = user.email.ifBlank { email.trim() },
                        orgName = orgName,
                        capabilities = caps
                    )
                    // The session is read back from the store after saving, so the flow mirrors
                    // the persisted data, including the remindersEnabled flag checked below.
                    _session.value = store.getSession()
                    // Badge counts right after sign-in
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

    fun saveLocalDraftNow(experimentId: Int, req: ElnQuickSaveRequest) {
        viewModelScope.launch {
            store.saveOfflineDraft(experimentId, req)
            // Set only after the store call returns, so an exception there leaves the flow
            // unchanged.
            _offlineDraft.value = req
            emitToast("Đã lưu bản nháp cục bộ trên điện thoại.")
        }
    }

    fun discardOfflineDraft(experimentId: Int) {
        viewModelScope.launch {
            store.clearOfflineDraft(experimentId)
            // Cleared after the store delete, keeping the flow in step with storage.
            _offlineDraft.value = null
            emitToast("Đã xóa bản nháp ngoại tuyến.")
        }
    }

    /**
     * Upload tư liệu lên một đợt đo.
     * onDone được gọi trên main thread sau khi thành công.
     */
    fun uploadSessionMedia(
        experimentId: Int,
        sessionId: Int,
        file: File,
        mimeType: String,
        mediaType: String,
        caption: String,
        durationSeconds: Int? = null,
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // The finally block resets this on success, server rejection and exception alike, so
            // the UI flag cannot stick at true.
            _mediaUploading.value = true
            try {
                val reqBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
                val filePart = MultipartBody.Part.createFormData("file", file.name, reqBody)
                val typePart = mediaType.toRequestBody("text/plain".toMediaTypeOrNull())
                val captionPart = caption.toRequestBody("text/plain".toMediaTypeOrNull())
                // Null when no duration is given, so that part is sent as null.
                val durPart = durationSeconds?.let {
                    it.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                }
                val resp = ApiClient.get().uploadSessionMedia(
                    sessionId, filePart, typePart, captionPart, durPart
                )
                // Success needs both an HTTP 2xx status and body ok == true. A 200 response with
                // ok false or a null body takes the else branch.
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    emitToast(resp.body()?.message ?: "Đã tải tư liệu lên đợt đo!")
                    // Runs before onDone and inside the try, so if the reload throws, onDone is
                    // skipped and the exception toast is shown.
                    loadExperimentDetail(experimentId)
                    onDone()
                } else {
                    // The server's error field wins, and extractError with the default text is
                    // used only when it is null.
                    val msg = resp.body()?.error ?: extractError(resp, "Tải tư liệu thất bại")
                    emitToast(msg)
                }
            } catch (e: Exception) {
                emitToast("Lỗi tải tệp: ${e.localizedMessage ?: "Kiểm tra kết nối"}")
            } finally {
                _mediaUploading.value = false
            }
        }
    }

    /**
     * Gửi nhắc việc / phản hồi ELN tới cộng sự.
     */
    fun sendElnReminder(
        experimentId: Int,
        message: String,
        recipientId: Int? = null,
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // Any exception from the request or from onDone ends in the onFailure toast, not a
            // crash.
            runCatching {
                val resp = ApiClient.get().sendElnReminder(
                    SendReminderRequest(
                        experimentId = experimentId,
                        message = message.trim().ifEmpty { "Vui lòng cập nhật số liệu nhật ký thí nghiệm hôm nay." },
                        recipientId = recipientId
                    )
                )
                // Same two-part success test as the upload.
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    emitToast(resp.body()?.message ?: "Đã gửi nhắc việc thành công.")
                    loadNotificationsFeed()
                    onDone()
                } else {
                    emitToast(resp.body()?.error ?: extractError(resp, "Gửi nhắc việc thất bại"))
                }
            }.onFailure {
                emitToast("Lỗi kết nối: ${it.localizedMessage ?: "Kiểm tra mạng"}")
            }
        }
    }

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

    fun updateManuscriptProgress(manuscriptId: Int, progress: Int, stage: String, onDone: () -> Unit) {
        viewModelScope.launch {
            _taskUpdating.value = true
            try {
                val resp = ApiClient.get().updateManuscriptProgress(manuscriptId, ManuscriptProgressRequest(progress, stage))
                val body = resp.body()
                // Success needs both an HTTP 2xx status and ok == true in the body. A 2xx reply
                // with ok false or no body goes to the error branch.
                if (resp.isSuccessful && body?.ok == true) {
                    emitToast(body.message ?: "Đã cập nhật tiến độ bản thảo!")
                    loadAcademicOutputs()
                    onDone()
                } else {
                    // The server's own error text wins. Otherwise extractError builds a message
                    // from the response, with this fallback.
                    emitToast(body?.error ?: extractError(resp, "Cập nhật thất bại"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi mạng khi cập nhật bản thảo.")
            } finally {
                _taskUpdating.value = false
            }
        }
    }

    fun loadFacilities(q: String = "", category: String = "") {
        // Without canViewFacilities this returns silently: no request and no toast.
        if (!_session.value.capabilities.canViewFacilities) return
        viewModelScope.launch {
            _facilitiesLoading.value = true
            try {
                // Query "  " trims to empty and is sent as null. The category is not trimmed, so "
                // " is sent unchanged.
                val resp = ApiClient.get().getFacilitiesOverview(q.trim().ifEmpty { null }, category.ifEmpty { null })
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    // On failure the previous overview stays in place.
                    _facilities.value = body
                } else {
                    emitToast(extractError(resp, "Không tải được danh mục Thiết bị & Lab"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi kết nối tải Thiết bị & Lab.")
            } finally {
                _facilitiesLoading.value = false
            }
        }
    }

    fun logFacilityUsage(equipmentId: Int, quantity: String, purpose: String, notes: String = "", onDone: () -> Unit = {}) {
        viewModelScope.launch {
            _taskUpdating.value = true
            try {
                val resp = ApiClient.get().logFacilityUsage(equipmentId, FacilityLogUsageRequest(quantity.trim(), purpose.trim(), notes.trim()))
                val body = resp.body()
                if (resp.isSuccessful && body?.ok == true) {
                    emitToast(body.message ?: "Đã ghi nhận sử dụng thiết bị!")
                    // Reloads with default arguments, dropping any active filters. loadFacilities
                    // only launches its work, so onDone runs before the refreshed list arrives.
                    loadFacilities()
                    onDone()
                } else {
                    emitToast(body?.error ?: extractError(resp, "Ghi nhật ký thất bại"))
                }
            } catch (e: Exception) {
                emitToast("Lỗi mạng khi ghi sử dụng thiết bị.")
            } finally {
                _taskUpdating.value = false
            }
        }
    }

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
                val resp = ApiClient.get().saveNote(
                    NoteSaveRequest(id = id, title = title, content = content, isPinned = isPinned),
                )
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    emitToast(body.message ?: if (id == null) "Đã thêm ghi chú thành công!" else "Đã cập nhật ghi chú thành công!")
                    // loadNotes only launches its own coroutine, so onDone runs before the
                    // refreshed list arrives, and the refresh is skipped when the session lacks
                    // canViewNotes.
                    loadNotes() // Refresh
                    onDone()
                } else {
                    val msg = body?.error ?: extractError(resp, "Không thể lưu ghi chú")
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
                val resp = ApiClient.get().startDirectMessage(StartDmRequest(userId))
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    val cid = body.conversationId
                    // A conversationId of zero or below counts as failure, so onOpened only
                    // receives a positive id.
                    if (cid > 0) {
                        // A blank title falls back to a fixed default text.
                        val title = body.title.ifBlank { "Hội thoại trực tiếp" }
                        // Not silent, so the chat loading flag is raised while the messages load.
                        loadChatMessages(cid)
                        // The callback runs inside the coroutine and receives both the resolved id
                        // and the resolved title.
                        onOpened(cid, title)
                    } else {
                        emitToast("Không thể khởi tạo cuộc trò chuyện.")
                    }
                } else {
                    val msg = body?.error ?: extractError(resp, "Không thể mở cuộc trò chuyện riêng.")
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
                    _badges.value = _badges.value.copy(unreadMessages = totalUnread)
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
                val resp = ApiClient.get().getChatMessages(conversationId)
                val body = resp.body()
                if (resp.isSuccessful && body != null && body.ok) {
                    _activeMessages.value = body.messages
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
                ReminderSyncWorker.schedule(appContext, startForegroundNow = true)
                emitToast("Đã bật đồng bộ thông báo tức thời khi đóng ứng dụng.")
            } else {
                ReminderSyncWorker.cancel(appContext)
                emitToast("Đã tắt thông báo chạy nền.")
            }
        }
    }
}
