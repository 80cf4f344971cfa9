package com.brareto.lab.data.api

/** Update of a task's progress. */
data class TaskProgressRequest(
    val progress: Int,
    val status: String,
    val comment: String = "",
)
