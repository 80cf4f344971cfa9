/*
 * Runs save, discard, upload and reminder actions for an ELN experiment, each as a coroutine on
 * viewModelScope, and reports every outcome through emitToast. Drafts go through SessionStore, and
 * _offlineDraft mirrors what was last stored or cleared. Uploads and reminders go through
 * ApiClient. _mediaUploading marks an upload in flight. The lateinit flows and store must be
 * assigned before any method runs, or access throws.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.api.ElnReminderRequest
import com.brareto.lab.data.local.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null after a discard or before any draft is saved here.
     */
    private lateinit var _offlineDraft: MutableStateFlow<ElnQuickSaveRequest?>
    private lateinit var _mediaUploading: MutableStateFlow<Boolean>
    private lateinit var _projectsScope: MutableStateFlow<String>
    private lateinit var store: SessionStore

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
                    experimentId,
                    ElnReminderRequest(
                        message = message,
                        recipient_user_id = recipientId
                    )
                )
                // Same two-part success test as the upload.
                if (resp.isSuccessful && resp.body()?.ok == true) {
                    emitToast(resp.body()?.message ?: "Đã gửi nhắc việc thành công.")
                    onDone()
                } else {
                    emitToast(resp.body()?.error ?: extractError(resp, "Gửi nhắc việc thất bại"))
                }
            }.onFailure {
                emitToast("Lỗi kết nối: ${it.localizedMessage ?: "Kiểm tra mạng"}")
            }
        }
    }

}
