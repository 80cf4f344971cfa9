/*
 * Projects area of the lab-server replacement (LabServer.kt), for tests and local runs: projects/ (q, status,
 * project_type, overdue, scope), projects/{id}/ (members and supervisors only, or who may supervise all),
 * tasks/{id}/progress/ (the assignee or the project's supervisor), projects/{id}/tasks/create/ and my-tasks/.
 * A project's progress and done count are computed from its tasks.
 */
package com.brareto.lab.stubs

import java.time.LocalDate

data class ProjMember(val userId: Int = 0, val role: String = "")
data class LinkedExp(val id: Int = 0, val code: String = "", val title: String = "")

data class Project(
    val id: Int = 0, val code: String = "", val name: String = "", val description: String = "",
    val projectType: String = "", val academicCohort: String = "", val status: String = "",
    val startDate: String = "", val endDate: String = "", val categoryName: String = "",
    val categoryColor: String = "#3b82f6", val supervisorId: Int = 0, val parentRpCode: String = "",
    val chatConversationId: Int? = null, val members: List<ProjMember> = emptyList(),
    val experiments: List<LinkedExp> = emptyList(), var updatedAt: String = "",
)

data class ProjTask(
    val id: Int = 0, val projectId: Int = 0, val title: String = "", val description: String = "",
    var status: String = "TODO", val priority: String = "MEDIUM", var progress: Int = 0,
    val dueDate: String = "", val assigneeId: Int = 0, var comment: String = "",
)

val LabData.projects get() = list<Project>("projects")
val LabData.projectTasks get() = list<ProjTask>("project_tasks")

private val typeLabels = mapOf("THESIS" to "Luận văn", "INTERNAL" to "Nội bộ", "SERVICE" to "Dịch vụ")
private val statusLabels = mapOf("PLANNING" to "Lập kế hoạch", "ONGOING" to "Đang thực hiện", "COMPLETED" to "Hoàn thành")
private val taskLabels = mapOf("TODO" to "Chưa làm", "IN_PROGRESS" to "Đang làm", "DONE" to "Đã xong")

private fun past(date: String) = date.isNotBlank() && date < LocalDate.now().toString()

private fun LabData.name(id: Int) = users.find { it.id == id }?.fullName.orEmpty()
private fun LabData.tasksOf(p: Project) = projectTasks.filter { it.projectId == p.id }
private fun Project.overdue() = status != "COMPLETED" && past(endDate)
private fun Project.involves(u: User) = supervisorId == u.id || members.any { it.userId == u.id }
private fun ProjTask.overdue() = status != "DONE" && past(dueDate)

private fun LabData.counts(p: Project): Map<String, Any?> {
    val ts = tasksOf(p)
    return mapOf("id" to p.id, "code" to p.code, "name" to p.name, "project_type_label" to typeLabels[p.projectType].orEmpty(),
        "status" to p.status, "progress_percent" to if (ts.isEmpty()) 0 else ts.sumOf { it.progress } / ts.size,
        "total_tasks" to ts.size, "done_tasks" to ts.count { it.status == "DONE" }, "start_date" to p.startDate,
        "end_date" to p.endDate, "supervisor_name" to name(p.supervisorId), "parent_rp_code" to p.parentRpCode)
}

private fun LabData.taskJson(t: ProjTask) = mapOf("id" to t.id, "title" to t.title, "description" to t.description,
    "status" to t.status, "status_label" to taskLabels[t.status].orEmpty(), "priority" to t.priority, "progress" to t.progress,
    "due_date" to t.dueDate, "is_overdue" to t.overdue(), "assignee_name" to name(t.assigneeId))

private fun LabData.project(req: Req): Project {
    val p = projects.find { it.id == req.int() } ?: fail("Không tìm thấy dự án", 404)
    if (!p.involves(req.me) && !req.me.can("can_supervise_all")) fail("Bạn không phải thành viên của dự án này.", 403)
    return p
}

internal fun LabServer.projectRoutes() {
    get("api/v1/projects/") { req ->
        val all = req.query["scope"] == "all" && req.me.can("can_supervise_all")
        val scoped = data.projects.filter { all || it.involves(req.me) }
        val q = req.query["q"].orEmpty().trim()
        val shown = scoped.filter { p ->
            (q.isEmpty() || p.code.contains(q, true) || p.name.contains(q, true)) &&
                req.query["status"].let { it.isNullOrEmpty() || it == p.status } &&
                req.query["project_type"].let { it.isNullOrEmpty() || it == p.projectType } &&
                (req.query["overdue"] != "1" || p.overdue())
        }
        ok("scope" to if (all) "all" else "mine", "can_supervise_all" to req.me.can("can_supervise_all"),
            "summary" to mapOf("total" to scoped.size, "ongoing" to scoped.count { it.status == "ONGOING" },
                "overdue" to scoped.count { it.overdue() }, "done" to scoped.count { it.status == "COMPLETED" }),
            "projects" to shown.map { p ->
                data.counts(p) + mapOf("project_type" to p.projectType, "status_label" to statusLabels[p.status].orEmpty(),
                    "is_overdue" to p.overdue(), "category_name" to p.categoryName, "category_color" to p.categoryColor,
                    "experiments_count" to p.experiments.size, "updated_at" to p.updatedAt)
            })
    }
    get("api/v1/projects/{id}/") { req ->
        val p = data.project(req)
        ok("project" to data.counts(p) + mapOf("description" to p.description, "academic_cohort" to p.academicCohort,
                "chat_conversation_id" to p.chatConversationId),
            "tasks" to data.tasksOf(p).map { data.taskJson(it) },
            "members" to p.members.map { mapOf("id" to it.userId, "name" to data.name(it.userId), "role" to it.role) },
            "experiments" to p.experiments)
    }
    post("api/v1/tasks/{id}/progress/") { req ->
        val t = data.projectTasks.find { it.id == req.int() } ?: fail("Không tìm thấy công việc", 404)
        val p = data.projects.first { it.id == t.projectId }
        if (req.me.id != t.assigneeId && req.me.id != p.supervisorId)
            fail("Chỉ người được giao hoặc người phụ trách dự án mới được cập nhật công việc này.", 403)
        val status = req.str("status").orEmpty()
        if (status !in taskLabels) fail("Trạng thái không hợp lệ")
        t.progress = req.json["progress"]?.asInt?.coerceIn(0, 100) ?: t.progress
        t.status = status
        t.comment = req.str("comment").orEmpty()
        p.updatedAt = now()
        val msg = "${req.me.fullName} cập nhật \"${t.title}\" (${p.code}): ${t.progress}%"
        data.notifyUser(t.assigneeId, req.me, msg, "/projects/${p.id}/")
        data.notifyUser(p.supervisorId, req.me, msg, "/projects/${p.id}/")
        ok("message" to "Đã cập nhật tiến độ ${t.progress}%!")
    }
    post("api/v1/projects/{id}/tasks/create/") { req ->
        val p = data.project(req)
        val title = req.str("title").orEmpty().trim()
        if (title.isEmpty()) fail("Tên công việc không được để trống.")
        val priority = req.str("priority").orEmpty().ifEmpty { "MEDIUM" }
        data.projectTasks += ProjTask(data.newId(), p.id, title, req.str("description").orEmpty().trim(), "TODO", priority,
            0, req.str("due_date").orEmpty().trim(), req.me.id)
        p.updatedAt = now()
        data.notifyUser(p.supervisorId, req.me, "${req.me.fullName} thêm công việc \"$title\" vào ${p.code}", "/projects/${p.id}/")
        ok("message" to "Đã thêm công việc \"$title\"!")
    }
    get("api/v1/my-tasks/") { req ->
        val mine = data.projectTasks.filter { it.assigneeId == req.me.id }
        val status = req.query["status"].orEmpty()
        val q = req.query["q"].orEmpty().trim()
        val shown = mine.filter { t ->
            val p = data.projects.first { it.id == t.projectId }
            (status.isEmpty() || if (status == "ACTIVE") t.status != "DONE" else t.status == status) &&
                (q.isEmpty() || t.title.contains(q, true) || p.code.contains(q, true) || p.name.contains(q, true))
        }
        ok("summary" to mapOf("total" to mine.size, "active" to mine.count { it.status != "DONE" },
                "overdue" to mine.count { it.overdue() }, "done" to mine.count { it.status == "DONE" }),
            "tasks" to shown.map { t ->
                val p = data.projects.first { it.id == t.projectId }
                data.taskJson(t) + mapOf("project_id" to p.id, "project_code" to p.code, "project_name" to p.name)
            })
    }
}
