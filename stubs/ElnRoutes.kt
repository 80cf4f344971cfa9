/*
 * ELN area of the lab-server replacement (LabServer.kt), for tests and local runs: experiments with their
 * treatments and parameters (seed key "eln_experiments"), their sessions ("eln_sessions") and uploaded media.
 * Serves the list (q, due_only, scope), the detail, quick-save, media upload and download, and ELN reminders
 * (kept in data.reminders, Notices.kt). Completeness, latest session and due state are computed from the data.
 */
package com.brareto.lab.stubs

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

data class Treatment(val id: Int = 0, val code: String = "", val name: String = "", val replicatesCount: Int = 1)
data class Param(val id: Int = 0, val name: String = "", val unit: String = "", val paramType: String = "NUMERIC")

data class Experiment(
    val id: Int = 0, val code: String = "", val title: String = "", val status: String = "ACTIVE",
    val statusLabel: String = "", val location: String = "", val projectName: String = "", val designType: String = "",
    val logFrequencyDays: Int = 1, val minCompletionPct: Int = 80, val ownerId: Int = 0,
    val memberIds: List<Int> = emptyList(), val treatments: List<Treatment> = emptyList(),
    val mainParameters: List<Param> = emptyList(), val baselineParameters: List<Param> = emptyList(),
) {
    fun isMine(u: User) = ownerId == u.id || u.id in memberIds
    fun visibleTo(u: User) = isMine(u) || u.can("can_supervise_all")

    /** The cells a session should fill: "treatmentId:replicate:parameterId" (the app's quick-entry key format). */
    fun cellKeys() = treatments.flatMap { t ->
        (1..t.replicatesCount).flatMap { r -> mainParameters.map { p -> "${t.id}:$r:${p.id}" } }
    }
}

data class ElnSession(
    val id: Int = 0, val experimentId: Int = 0, val recordDate: String = "", val sessionName: String = "",
    val recordedById: Int = 0, val temperature: String = "", val humidity: String = "", val notes: String = "",
    val missingDataReason: String = "", val isLocked: Boolean = false, val values: Map<String, String> = emptyMap(),
)

class ElnMedia(val id: Int, val sessionId: Int, val type: String, val mime: String, val caption: String,
    val durationSeconds: Int?, val bytes: ByteArray)

val LabData.experiments get() = list<Experiment>("eln_experiments")
val LabData.elnSessions get() = list<ElnSession>("eln_sessions")
val LabData.elnMedia get() = list<ElnMedia>("eln_media")

private fun LabServer.experiment(id: Int?, u: User): Experiment {
    val e = data.experiments.find { it.id == id } ?: fail("Không tìm thấy thí nghiệm", 404)
    return if (e.visibleTo(u)) e else fail("Bạn không tham gia thí nghiệm này.", 403)
}

private fun LabServer.sessionsOf(e: Experiment) =
    data.elnSessions.filter { it.experimentId == e.id }.sortedWith(compareBy({ it.recordDate }, { it.id }))

private fun LabServer.name(id: Int) = data.users.find { it.id == id }?.fullName.orEmpty()

/** Filled cells of [values] among the experiment's cells, with the expected count and percentage. */
private fun Experiment.completeness(values: Map<String, String>): Triple<Int, Int, Int> {
    val keys = cellKeys()
    val filled = keys.count { !values[it].isNullOrBlank() }
    return Triple(filled, keys.size, if (keys.isEmpty()) 0 else filled * 100 / keys.size)
}

/** "T1-R2 · Chiều cao: 12 cm" for the first filled cells of a session. */
private fun Experiment.preview(values: Map<String, String>) = treatments.flatMap { t ->
    (1..t.replicatesCount).flatMap { r ->
        mainParameters.mapNotNull { p ->
            values["${t.id}:$r:${p.id}"]?.takeIf { it.isNotBlank() }?.let { Triple("${t.code}-R$r", p.name, "$it ${p.unit}".trim()) }
        }
    }
}.take(3)

/** Days since the last session (null: none yet), and whether the experiment is active and due. */
internal fun LabServer.dueState(e: Experiment): Pair<Long?, Boolean> {
    val days = sessionsOf(e).lastOrNull()?.let { ChronoUnit.DAYS.between(LocalDate.parse(it.recordDate), LocalDate.now()) }
    return days to (e.status == "ACTIVE" && (days == null || days >= e.logFrequencyDays))
}

private fun LabServer.mediaJson(m: ElnMedia) = mapOf("id" to m.id, "type" to m.type,
    "url" to "${baseUrl}api/v1/eln/media/${m.id}/", "caption" to m.caption, "duration_seconds" to m.durationSeconds)

private fun LabServer.sessionJson(e: Experiment, s: ElnSession): Map<String, Any?> {
    val (filled, expected, pct) = e.completeness(s.values)
    val media = data.elnMedia.filter { it.sessionId == s.id }
    return mapOf("id" to s.id, "record_date" to s.recordDate,
        "record_date_display" to LocalDate.parse(s.recordDate).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
        "session_name" to s.sessionName, "recorded_by" to name(s.recordedById), "temperature" to s.temperature,
        "humidity" to s.humidity, "notes" to s.notes, "missing_data_reason" to s.missingDataReason, "is_locked" to s.isLocked,
        "filled_cells" to filled, "expected_cells" to expected, "completeness_pct" to pct,
        "is_sufficient" to (pct >= e.minCompletionPct),
        "image_count" to media.count { it.type == "IMAGE" }, "video_count" to media.count { it.type == "VIDEO" },
        "audio_count" to media.count { it.type == "AUDIO" },
        "preview" to e.preview(s.values).map { (l, p, v) -> mapOf("label" to l, "param" to p, "value" to v) },
        "values" to s.values, "media_items" to media.map { mediaJson(it) })
}

private fun LabServer.canRemind(e: Experiment, u: User) = u.can("can_send_reminders") && e.memberIds.any { it != u.id }

private fun LabServer.itemJson(e: Experiment, u: User): Map<String, Any?> {
    val sessions = sessionsOf(e)
    val latest = sessions.lastOrNull()
    val (days, due) = dueState(e)
    val overdue = due && days != null && days > e.logFrequencyDays
    return mapOf("id" to e.id, "code" to e.code, "title" to e.title, "status" to e.status, "status_label" to e.statusLabel,
        "location" to e.location, "project_name" to e.projectName, "log_frequency_days" to e.logFrequencyDays,
        "days_since_last_log" to days, "is_overdue" to overdue, "is_due_today" to (due && !overdue),
        "avg_completeness" to (sessions.map { e.completeness(it.values).third }.average().takeIf { !it.isNaN() }?.toInt() ?: 0),
        "sessions_count" to sessions.size, "treatments_count" to e.treatments.size,
        "parameters_count" to e.mainParameters.size + e.baselineParameters.size, "latest_session_id" to latest?.id,
        "latest_session_name" to latest?.sessionName.orEmpty(), "latest_session_date" to latest?.recordDate.orEmpty(),
        "latest_preview" to latest?.let { s -> e.preview(s.values).map { (l, p, v) -> "$l · $p: $v" } }.orEmpty(),
        "can_remind" to canRemind(e, u),
        "executing_members" to e.memberIds.map { mapOf("id" to it, "name" to name(it)) })
}

internal fun LabServer.elnRoutes() {
    badgeCounters += { u, b -> b.merge("urgent_eln", data.experiments.count { it.isMine(u) && dueState(it).second }, Int::plus) }

    get("api/v1/eln/experiments/") { req ->
        val u = req.me
        val scope = if (req.query["scope"] == "all" && u.can("can_supervise_all")) "all" else "mine"
        val q = req.query["q"].orEmpty().trim()
        val inScope = data.experiments.filter { scope == "all" || it.isMine(u) }
            .filter { q.isEmpty() || listOf(it.code, it.title, it.projectName).any { f -> f.contains(q, true) } }
        val shown = if (req.query["due_only"] == "1") inScope.filter { dueState(it).second } else inScope
        ok("scope" to scope, "can_supervise_all" to u.can("can_supervise_all"),
            "summary" to mapOf("total" to inScope.size, "due_or_overdue" to inScope.count { dueState(it).second }),
            "experiments" to shown.map { itemJson(it, u) })
    }

    get("api/v1/eln/experiments/{id}/") { req ->
        val e = experiment(req.int(), req.me)
        val sessions = sessionsOf(e)
        ok("experiment" to mapOf("id" to e.id, "code" to e.code, "title" to e.title, "location" to e.location,
            "design_type" to e.designType, "status" to e.status, "log_frequency_days" to e.logFrequencyDays,
            "min_completion_pct" to e.minCompletionPct, "today_iso" to LocalDate.now().toString(),
            "suggested_next_name" to "Đợt ${sessions.size + 1}", "can_remind" to canRemind(e, req.me)),
            "treatments" to e.treatments, "main_parameters" to e.mainParameters,
            "baseline_parameters" to e.baselineParameters, "sessions" to sessions.reversed().map { sessionJson(e, it) })
    }

    // values: "treatmentId:replicate:parameterId" -> value, as ui/eln/ElnQuickEntry.kt builds it; other keys are dropped.
    post("api/v1/eln/experiments/{id}/sessions/quick-save/") { req ->
        val e = experiment(req.int(), req.me)
        val date = req.str("record_date")?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
            ?: fail("Ngày ghi không hợp lệ (yyyy-MM-dd).")
        val name = req.str("session_name")?.trim().takeUnless { it.isNullOrEmpty() } ?: fail("Vui lòng nhập tên đợt đo.")
        val keys = e.cellKeys().toSet()
        val values = req.json["values"]?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet().orEmpty()
            .filter { (k, v) -> k in keys && !v.isJsonNull && v.asString.isNotBlank() }.associate { (k, v) -> k to v.asString.trim() }
        val id = req.json["session_id"]?.takeUnless { it.isJsonNull }?.asInt
        val old = id?.let { sid -> data.elnSessions.find { it.id == sid && it.experimentId == e.id } ?: fail("Không tìm thấy đợt đo", 404) }
        if (old?.isLocked == true) fail("Đợt đo đã khóa, không thể sửa.")
        fun f(k: String) = req.str(k).orEmpty().trim()
        val s = ElnSession(old?.id ?: data.newId(), e.id, date.toString(), name, old?.recordedById ?: req.me.id,
            f("temperature"), f("humidity"), f("notes"), f("missing_data_reason"), false, values)
        if (old == null) data.elnSessions += s else data.elnSessions[data.elnSessions.indexOf(old)] = s
        val (filled, expected, pct) = e.completeness(values)
        ok("session_id" to s.id, "saved_count" to filled, "message" to "Đã lưu $name: $filled/$expected ô ($pct%).")
    }

    post("api/v1/eln/sessions/{sessionId}/media/") { req ->
        val s = data.elnSessions.find { it.id == req.int("sessionId") } ?: fail("Không tìm thấy đợt đo", 404)
        experiment(s.experimentId, req.me)
        val parts = req.parts()
        val file = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: fail("Chưa chọn tệp.")
        val type = parts["media_type"]?.bytes?.let { String(it).trim().uppercase() }
        if (type !in listOf("IMAGE", "VIDEO", "AUDIO")) fail("Loại tư liệu phải là IMAGE, VIDEO hoặc AUDIO.")
        val m = ElnMedia(data.newId(), s.id, type!!, file.type ?: "application/octet-stream",
            parts["caption"]?.bytes?.let { String(it).trim() }.orEmpty(),
            parts["duration_seconds"]?.bytes?.let { String(it).trim().toIntOrNull() }, file.bytes)
        data.elnMedia += m
        ok("message" to "Đã tải lên ${file.filename ?: "tệp"}.", "uploaded" to listOf(mediaJson(m)))
    }

    // The media url; the router answers only a known token.
    get("api/v1/eln/media/{id}/") { req ->
        val m = data.elnMedia.find { it.id == req.int() } ?: fail("Không tìm thấy tư liệu", 404)
        Reply(200, m.bytes, m.mime)
    }

    // Without recipient_id the reminder goes to every executing member but the sender.
    post("api/v1/notifications/remind-eln/") { req ->
        val u = req.me
        if (!u.can("can_send_reminders")) fail("Bạn không có quyền gửi nhắc nhở.", 403)
        val e = experiment(req.json["experiment_id"]?.takeUnless { it.isJsonNull }?.asInt, u)
        val members = e.memberIds - u.id
        val to = req.json["recipient_id"]?.takeUnless { it.isJsonNull }?.asInt
            ?.let { if (it in members) listOf(it) else fail("Người nhận không thực hiện thí nghiệm này.") } ?: members
        if (to.isEmpty()) fail("Thí nghiệm chưa có thành viên thực hiện.")
        val msg = req.str("message")?.trim().takeUnless { it.isNullOrEmpty() } ?: fail("Vui lòng nhập lời nhắc.")
        to.forEach { data.reminders += Reminder(data.newId(), e.id, u.id, it, msg, now()) }
        ok("message" to "Đã gửi nhắc nhở tới ${to.joinToString { name(it) }}.")
    }
}
