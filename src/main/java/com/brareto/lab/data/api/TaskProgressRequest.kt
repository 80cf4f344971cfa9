package com.brareto.lab.data.api

/** Обновление прогресса задачи. */
data class TaskProgressRequest(
    val progress: Int,
    val status: String,
    val comment: String = "",
)
