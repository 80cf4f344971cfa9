package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** Request to create a task. */
data class TaskCreateRequest(
    val title: String,
    val description: String = "",
    val priority: String = "MEDIUM",
    @SerializedName("due_date") val dueDate: String = "",
)
