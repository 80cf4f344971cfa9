/*
 * Sends manuscript progress updates and equipment usage logs to the API, and loads the equipment
 * and lab overview into a state flow. Each action launches in viewModelScope. It raises a busy
 * flag, clears it in finally whatever the outcome, and reports results through emitToast. A
 * successful write reloads the related list and then calls the caller's onDone. Loading facilities
 * is gated by the session's capabilities.
 */
package com.brareto.lab.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.api.FacilitiesOverviewResponse
import com.brareto.lab.data.api.FacilityLogUsageRequest
import com.brareto.lab.data.api.ManuscriptProgressRequest
import com.brareto.lab.data.local.SavedSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // ======== TRẠNG THÁI PHIÊN ĐĂNG NHẬP ========
    private val _session = MutableStateFlow(SavedSession.empty())
    // ======== NHOM TRANG THAI CHO NGHIEP VU ========
    private val _taskUpdating = MutableStateFlow(false)

    // ======== NHOM TRANG THAI CHO THIET BI & LAB ========
    private val _facilities = MutableStateFlow(FacilitiesOverviewResponse())
    /**
     * True only while a loadFacilities request is in flight.
     */
    private val _facilitiesLoading = MutableStateFlow(false)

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
}
