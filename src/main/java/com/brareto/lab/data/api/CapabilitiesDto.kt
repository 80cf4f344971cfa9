/*
 * Holds permission flags read from JSON, with each snake_case key mapped to a Kotlin property
 * through Gson's SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a key absent from the JSON keeps its default: viewing rights
 * are granted, while supervision, reminders and finance are denied.
 */
data class CapabilitiesDto(
    @SerializedName("can_supervise_all") val canSuperviseAll: Boolean = false,
    @SerializedName("can_send_reminders") val canSendReminders: Boolean = false,
    @SerializedName("can_view_research_projects") val canViewResearchProjects: Boolean = true,
    @SerializedName("can_view_publications") val canViewPublications: Boolean = true,
    @SerializedName("can_view_facilities") val canViewFacilities: Boolean = true,
    @SerializedName("can_view_finance") val canViewFinance: Boolean = false,
    @SerializedName("can_view_notes") val canViewNotes: Boolean = true,
    @SerializedName("can_view_members") val canViewMembers: Boolean = true
)
