/*
 * Notifications area of the lab-server replacement (LabServer.kt), for tests and local runs: api/v1/notifications/
 * (summary counts, the user's data-entry alerts from the ELN reminders sent to the user and the user's due or
 * overdue experiments, the user's system notifications), notifications/pulse/ (unread messages, ELN alerts and
 * unread system notifications, which the app's background sync posts) and notifications/read/ (one by id, or all).
 */
package com.brareto.lab.stubs

import java.time.LocalDate

private fun LabData.fullName(id: Int) = users.find { it.id == id }?.fullName.orEmpty()

/** An alert with DataEntryAlertDto's (and PulseElnAlertDto's) keys. */
private fun alert(id: String, kind: String, e: Experiment, sender: String, message: String, urgency: String, at: String) =
    mapOf("id" to id, "kind" to kind, "experiment_id" to e.id, "experiment_code" to e.code, "experiment_title" to e.title,
        "sender_name" to sender, "message" to message, "urgency" to urgency, "created_at" to at)

/** The experiment's alert when it is due for a session, by the ELN list's own rule (dueState). */
private fun LabServer.dueAlert(e: Experiment): Map<String, Any?>? {
    val (days, due) = dueState(e)
    if (!due) return null
    val today = LocalDate.now()
    val overdue = days != null && days > e.logFrequencyDays
    val msg = when {
        days == null -> "Chưa có đợt đo nào, cần nhập số liệu."
        overdue -> "Quá hạn: $days ngày chưa nhập (mỗi ${e.logFrequencyDays} ngày)."
        else -> "Đến hạn nhập số liệu hôm nay."
    }
    // One id a day, so the background sync posts a still-due experiment once a day.
    return alert("due_${e.id}_$today", "SCHEDULE_DUE", e, "", msg, if (overdue) "HIGH" else "MEDIUM", today.toString())
}

/** Reminders sent to [u], newest first, then [u]'s due experiments. */
private fun LabServer.alertsFor(u: User): List<Map<String, Any?>> = with(data) {
    reminders.filter { it.recipientId == u.id }.sortedByDescending { it.id }.mapNotNull { r ->
        experiments.find { it.id == r.experimentId }
            ?.let { alert("rem_${r.id}", "EXPLICIT_REMINDER", it, fullName(r.senderId), r.message, "HIGH", r.createdAt) }
    } + experiments.filter { it.isMine(u) }.mapNotNull { dueAlert(it) }
}

private fun LabData.notifsOf(u: User) = sysNotifs.filter { it.userId == u.id }.sortedByDescending { it.id }

internal fun LabServer.notificationRoutes() {
    badgeCounters += { u, b -> b.merge("unread_notifications", data.notifsOf(u).count { !it.isRead }, Int::plus) }

    get("api/v1/notifications/") { req ->
        val u = req.me
        val b = badges(u)
        val today = LocalDate.now().toString()
        val overdueTasks = data.projectTasks.count { it.assigneeId == u.id && it.status != "DONE" && it.dueDate.isNotBlank() && it.dueDate < today }
        ok("summary" to mapOf("unread_notifications" to b["unread_notifications"], "unread_messages" to b["unread_messages"],
                "urgent_eln_count" to b["urgent_eln"], "overdue_tasks_count" to overdueTasks),
            "data_entry_alerts" to alertsFor(u), "notifications" to data.notifsOf(u))
    }

    get("api/v1/notifications/pulse/") { req ->
        val u = req.me
        ok("unread_messages" to unreadMessagesFor(u), "eln_alerts" to alertsFor(u),
            "system_notifications" to data.notifsOf(u).filter { !it.isRead })
    }

    post("api/v1/notifications/read/") { req ->
        val mine = data.notifsOf(req.me)
        val id = req.json["notification_id"]?.takeUnless { it.isJsonNull }?.asInt
        if (id == null) mine.forEach { it.isRead = true }
        else (mine.find { it.id == id } ?: fail("Không tìm thấy thông báo", 404)).isRead = true
        ok("message" to if (id == null) "Đã đọc tất cả thông báo." else "Đã đọc thông báo.")
    }
}
