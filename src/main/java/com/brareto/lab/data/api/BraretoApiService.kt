/*
 * Declares the app's HTTP API as a Retrofit interface, where each suspend method maps one server
 * endpoint to a request and a typed response. Callers run these methods from coroutines. Each
 * returns Response rather than the bare body, so a non-2xx status comes back as a value to check
 * with isSuccessful or errorBody, while network failures still throw. Paths have no leading slash,
 * so Retrofit resolves them against the path of the base URL the interface is built with. Reads
 * use GET with optional query filters, and every write, deletes included, is a POST with a JSON
 * body or a multipart form.
 */
package com.brareto.lab.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation at runtime from these annotations, so each method's HTTP
 * verb, path, parameters and return type are its whole contract with the server.
 */
interface BraretoApiService {

    /**
     * The converter the Retrofit instance is built with serializes the LoginRequest into the
     * request body.
     */
    @POST("api/v1/auth/login/")
    suspend fun login(@Body req: LoginRequest): Response<LoginResponse>

    /**
     * Sends no request body, so the call carries only the path and whatever headers the HTTP
     * client adds.
     */
    @POST("api/v1/auth/logout/")
    suspend fun logout(): Response<GenericApiResponse>

    @GET("api/v1/auth/me/")
    suspend fun me(): Response<MeResponse>

    @GET("api/v1/notes/")
    suspend fun getNotes(): Response<NotesListResponse>

    @POST("api/v1/notes/save/")
    suspend fun saveNote(@Body req: NoteSaveRequest): Response<GenericApiResponse>

    /**
     * Deletion is sent as a POST, not an HTTP DELETE, and the id is URL-encoded into the path.
     */
    @POST("api/v1/notes/{id}/delete/")
    suspend fun deleteNote(@Path("id") id: Int): Response<GenericApiResponse>

    /**
     * Retrofit leaves out any query parameter whose value is null, so a call with no arguments
     * sends no query string, while getMyTasks(status = "open") sends ?status=open.
     */
    @GET("api/v1/my-tasks/")
    suspend fun getMyTasks(
        @Query("status") status: String? = null,
        @Query("q") q: String? = null,
    ): Response<MyTasksResponse>

    /**
     * This endpoint and updateTaskProgress take the same body and differ only in path, so an id
     * must be sent to the endpoint that matches the kind of task it belongs to.
     */
    @POST("api/v1/research-tasks/{id}/progress/")
    suspend fun updateResearchTaskProgress(
        @Path("id") taskId: Int,
        @Body req: TaskProgressRequest,
    ): Response<GenericApiResponse>

    @POST("api/v1/tasks/{id}/progress/")
    suspend fun updateTaskProgress(
        @Path("id") taskId: Int,
        @Body req: TaskProgressRequest,
    ): Response<GenericApiResponse>

    /**
     * Manuscripts have their own progress body type, ManuscriptProgressRequest, instead of
     * TaskProgressRequest.
     */
    @POST("api/v1/manuscripts/{id}/progress/")
    suspend fun updateManuscriptProgress(
        @Path("id") manuscriptId: Int,
        @Body req: ManuscriptProgressRequest,
    ): Response<GenericApiResponse>

    /**
     * The project is chosen by the path id, and every field of the new task travels in the JSON
     * body.
     */
    @POST("api/v1/projects/{id}/tasks/create/")
    suspend fun createProjectTask(
        @Path("id") projectId: Int,
        @Body req: TaskCreateRequest,
    ): Response<GenericApiResponse>

    // Projects
    @GET("api/v1/projects/")
    suspend fun getProjects(
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
        @Query("project_type") projectType: String? = null,
        @Query("overdue") overdue: Int? = null,
        @Query("scope") scope: String? = null,
    ): Response<ProjectsListResponse>

    @GET("api/v1/projects/{id}/")
    suspend fun getProjectDetail(
        @Path("id") id: Int,
    ): Response<ProjectDetailResponse>

    // Research Projects
    @GET("api/v1/research-projects/")
    suspend fun getResearchProjects(
        @Query("q") q: String? = null,
        @Query("status") status: String? = null,
        @Query("scope") scope: String? = null,
    ): Response<ResearchProjectsListResponse>

    @GET("api/v1/research-projects/{id}/")
    suspend fun getResearchProjectDetail(
        @Path("id") id: Int,
    ): Response<ResearchProjectDetailResponse>

    // Chat / Messages
    @GET("api/v1/chat/conversations/")
    suspend fun getConversations(): Response<ConversationsResponse>

    @GET("api/v1/chat/conversations/{id}/messages/")
    suspend fun getChatMessages(
        @Path("id") conversationId: Int,
    ): Response<ChatMessagesResponse>

    @POST("api/v1/chat/conversations/{id}/send/")
    suspend fun sendChatMessage(
        @Path("id") conversationId: Int,
        @Body req: ChatSendRequest,
    ): Response<ChatSendResponse>

    @POST("api/v1/chat/dm/")
    suspend fun startDirectMessage(
        @Body req: StartDmRequest,
    ): Response<StartDmResponse>

    /**
     * Uses the same URL as sendChatMessage but sends multipart/form-data, with the text in a
     * "content" part. The image part has no name in its annotation because a MultipartBody.Part
     * carries its own name and filename, which the caller must set when building it.
     */
    @Multipart
    @POST("api/v1/chat/conversations/{id}/send/")
    suspend fun sendChatImage(
        @Path("id") conversationId: Int,
        @Part("content") content: RequestBody,
        @Part image: MultipartBody.Part,
    ): Response<ChatSendResponse>

    // Facilities / Equipment
    @GET("api/v1/facilities/")
    suspend fun getFacilitiesOverview(
        @Query("q") q: String? = null,
        @Query("category") category: String? = null,
    ): Response<FacilitiesOverviewResponse>

    /**
     * The equipment id fills the {id} segment, and the usage details go in the JSON body.
     */
    @POST("api/v1/facilities/{id}/log-usage/")
    suspend fun logFacilityUsage(
        @Path("id") equipmentId: Int,
        @Body req: FacilityLogUsageRequest,
    ): Response<GenericApiResponse>

    // Finance
    @GET("api/v1/finance/summary/")
    suspend fun getFinanceSummary(): Response<FinanceSummaryResponse>

    // Academic Outputs
    @GET("api/v1/academic-outputs/")
    suspend fun getAcademicOutputs(
        @Query("q") q: String? = null,
        @Query("scope") scope: String? = null,
    ): Response<AcademicOutputsResponse>

    // Notifications
    @GET("api/v1/notifications/")
    suspend fun getNotificationsFeed(): Response<NotificationsFeedResponse>

    /**
     * This endpoint is separate from the full feed and returns its own NotificationsPulseResponse
     * type.
     */
    @GET("api/v1/notifications/pulse/")
    suspend fun getNotificationsPulse(): Response<NotificationsPulseResponse>

    @POST("api/v1/notifications/read/")
    suspend fun markNotificationsRead(
        @Body req: MarkReadRequest,
    ): Response<GenericApiResponse>

    @POST("api/v1/notifications/remind-eln/")
    suspend fun sendElnReminder(
        @Body req: SendReminderRequest,
    ): Response<GenericApiResponse>

    // Members Directory
    @GET("api/v1/members/")
    suspend fun getMembersDirectory(
        @Query("q") q: String? = null,
    ): Response<MembersDirectoryResponse>

    // Experiments / ELN
    @GET("api/v1/eln/experiments/")
    suspend fun getExperiments(
        @Query("q") q: String? = null,
        @Query("due_only") dueOnly: Int? = null,
        @Query("scope") scope: String? = null,
    ): Response<ElnListResponse>

    /**
     * A single call returns the experiment together with its treatments, parameter lists and
     * sessions.
     */
    @GET("api/v1/eln/experiments/{id}/")
    suspend fun getExperimentDetail(
        @Path("id") id: Int,
    ): Response<ElnDetailResponse>

    /**
     * Retrofit omits a null part, so the duration_seconds field is sent only when the caller
     * passes a value, while media_type and caption are always included.
     */
    @Multipart
    @POST("api/v1/eln/sessions/{sessionId}/media/")
    suspend fun uploadSessionMedia(
        @Path("sessionId") sessionId: Int,
        @Part file: MultipartBody.Part,
        @Part("media_type") mediaType: RequestBody,
        @Part("caption") caption: RequestBody,
        @Part("duration_seconds") durationSeconds: RequestBody? = null,
    ): Response<MediaUploadResponse>

    /**
     * Unlike most writes, which return GenericApiResponse, this one returns its own
     * ElnQuickSaveResponse.
     */
    @POST("api/v1/eln/experiments/{id}/sessions/quick-save/")
    suspend fun quickSaveSession(
        @Path("id") experimentId: Int,
        @Body req: ElnQuickSaveRequest,
    ): Response<ElnQuickSaveResponse>
}
