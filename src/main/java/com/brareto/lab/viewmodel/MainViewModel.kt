/*
 * Holds all screen state for the app as read-only StateFlows, each backed by a private
 * MutableStateFlow that only this class writes. On creation it restores the stored session, points
 * ApiClient at that session's server and token, lowers the bootstrapping flag, and then calls
 * refreshAll when someone is logged in. Each feature area (ELN, projects, tasks, research,
 * academic outputs, facilities, finance, notes, directory, chat, notifications) follows the same
 * pattern of data, loading flag and, where present, a scope string and a detail slot. One-off UI
 * messages travel on a separate SharedFlow, so they are not replayed the way state is.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.AcademicOutputsResponse
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.BadgesDto
import com.brareto.lab.data.api.ChatMessageDto
import com.brareto.lab.data.api.ConversationItemDto
import com.brareto.lab.data.api.DirectoryMemberDto
import com.brareto.lab.data.api.ElnDetailResponse
import com.brareto.lab.data.api.ElnExperimentItemDto
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.api.ElnSummaryDto
import com.brareto.lab.data.api.FacilitiesOverviewResponse
import com.brareto.lab.data.api.FinanceSummaryResponse
import com.brareto.lab.data.api.MyTaskItemDto
import com.brareto.lab.data.api.MyTasksSummaryDto
import com.brareto.lab.data.api.NoteItemDto
import com.brareto.lab.data.api.NotificationsFeedResponse
import com.brareto.lab.data.api.ProjectDetailResponse
import com.brareto.lab.data.api.ProjectItemDto
import com.brareto.lab.data.api.ProjectsSummaryDto
import com.brareto.lab.data.api.ResearchProjectDetailResponse
import com.brareto.lab.data.api.ResearchProjectItemDto
import com.brareto.lab.data.api.ResearchProjectsSummaryDto
import com.brareto.lab.data.local.SavedSession
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * AndroidViewModel is used so the application context is available without holding an Activity,
 * and that context outlives configuration changes just as this ViewModel does.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context, not an Activity context, is kept so the SessionStore below cannot
     * pin a destroyed screen in memory.
     */
    private val appContext = application.applicationContext
    /**
     * The single source of the persisted session, read once in init.
     */
    private val store = SessionStore(appContext)

    // ── State flows ──────────────────────────────────────────────────────────
    private val _session        = MutableStateFlow(SavedSession())
    /**
     * Starts as a default SavedSession until init replaces it, so observers must not treat the
     * initial value as the real stored session.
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
     */
    private val _authLoading    = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()

    private val _authError      = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    /**
     * Starts from a default BadgesDto rather than null, so counters can be read before any fetch
     * completes.
     */
    private val _badges         = MutableStateFlow(BadgesDto())
    val badges: StateFlow<BadgesDto> = _badges.asStateFlow()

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

    /** Offline ELN draft */
    private val _offlineDraft   = MutableStateFlow<ElnQuickSaveRequest?>(null)
    val offlineDraft: StateFlow<ElnQuickSaveRequest?> = _offlineDraft.asStateFlow()
    /** True while an ELN save is in flight */
    private val _elnSaving      = MutableStateFlow(false)
    val elnSaving: StateFlow<Boolean> = _elnSaving.asStateFlow()
    /** True while a media upload is in flight */
    private val _mediaUploading = MutableStateFlow(false)
    val mediaUploading: StateFlow<Boolean> = _mediaUploading.asStateFlow()

    /**
     * The projects area repeats the ELN layout, with a list, a summary, a scope, a loading flag
     * and a nullable detail slot.
     */
    private val _projects        = MutableStateFlow<List<ProjectItemDto>>(emptyList())
    val projects: StateFlow<List<ProjectItemDto>> = _projects.asStateFlow()
    private val _projectsSummary = MutableStateFlow(ProjectsSummaryDto())
    val projectsSummary: StateFlow<ProjectsSummaryDto> = _projectsSummary.asStateFlow()
    private val _projectsScope   = MutableStateFlow("mine")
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
    /** True while a task update is in flight */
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

    /**
     * Research projects follow the same list, summary, scope and detail pattern as projects.
     */
    private val _researchProjects        = MutableStateFlow<List<ResearchProjectItemDto>>(emptyList())
    val researchProjects: StateFlow<List<ResearchProjectItemDto>> = _researchProjects.asStateFlow()
    private val _researchProjectsSummary = MutableStateFlow(ResearchProjectsSummaryDto())
    val researchProjectsSummary: StateFlow<ResearchProjectsSummaryDto> = _researchProjectsSummary.asStateFlow()
    private val _researchScope           = MutableStateFlow("mine")
    val researchScope: StateFlow<String> = _researchScope.asStateFlow()
    private val _researchLoading         = MutableStateFlow(false)
    val researchLoading: StateFlow<Boolean> = _researchLoading.asStateFlow()
    private val _researchDetail          = MutableStateFlow<ResearchProjectDetailResponse?>(null)
    val researchDetail: StateFlow<ResearchProjectDetailResponse?> = _researchDetail.asStateFlow()
    private val _researchDetailLoading   = MutableStateFlow(false)
    val researchDetailLoading: StateFlow<Boolean> = _researchDetailLoading.asStateFlow()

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
    private val _facilitiesLoading = MutableStateFlow(false)
    val facilitiesLoading: StateFlow<Boolean> = _facilitiesLoading.asStateFlow()
    private val _financeSummary = MutableStateFlow<FinanceSummaryResponse?>(null)
    val financeSummary: StateFlow<FinanceSummaryResponse?> = _financeSummary.asStateFlow()
    private val _financeLoading = MutableStateFlow(false)
    val financeLoading: StateFlow<Boolean> = _financeLoading.asStateFlow()

    // Notes
    private val _notes        = MutableStateFlow<List<NoteItemDto>>(emptyList())
    /**
     * Notes start empty, so an empty list alone cannot tell "not loaded" from "no notes";
     * notesLoading is the only signal.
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
     */
    internal val _chatLoading      = MutableStateFlow(false)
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

}
