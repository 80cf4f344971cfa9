/*
 * Research area of the lab-server replacement (LabServer.kt), for tests and local runs: research projects
 * (research-projects/ with q, status and scope; research-projects/{id}/ for their leader, members or a
 * supervisor), their deliverables (research-tasks/{id}/progress/ for the assignee or the project's leader),
 * and academic outputs (academic-outputs/ with q and scope; manuscripts/{id}/progress/ for the lead author).
 * A project's progress is the mean of its deliverables' progress, its done count those marked DONE.
 */
package com.brareto.lab.stubs

import kotlin.math.roundToInt

data class ResearchMember(val userId: Int = 0, val role: String = "")

data class ResearchProject(
    val id: Int = 0, val code: String = "", val title: String = "", val description: String = "",
    val levelLabel: String = "", val status: String = "", val leaderId: Int = 0,
    val members: List<ResearchMember> = emptyList(), val startDate: String = "", val endDate: String = "",
    val budget: Long = 0, val experimentsCount: Int = 0,
) {
    fun involves(u: User) = leaderId == u.id || members.any { it.userId == u.id }
}

data class ResearchTask(
    val id: Int = 0, val researchProjectId: Int = 0, val title: String = "", val description: String = "",
    var status: String = "TODO", var progressPercent: Int = 0, val dueDate: String = "", val assigneeId: Int = 0,
)

data class Publication(
    val id: Int = 0, val title: String = "", val journalName: String = "", val journalRank: String = "",
    val indexing: String = "", val year: Int = 0, val doi: String = "", val authorIds: List<Int> = emptyList(),
)

data class Manuscript(
    val id: Int = 0, val title: String = "", var stage: String = "DRAFT", var progressPercent: Int = 0,
    val targetJournal: String = "", val journalRank: String = "", var leadAuthorId: Int = 0,
    val authorIds: List<Int> = emptyList(), val deadline: String = "",
)

data class IpRecord(
    val id: Int = 0, val code: String = "", val title: String = "", val ipTypeLabel: String = "",
    val status: String = "", val progressPercent: Int = 0, val registrationDate: String = "",
    val ownerIds: List<Int> = emptyList(),
)

val LabData.researchProjects get() = list<ResearchProject>("research_projects")
val LabData.researchTasks get() = list<ResearchTask>("research_tasks")
val LabData.publications get() = list<Publication>("publications")
val LabData.manuscripts get() = list<Manuscript>("manuscripts")
val LabData.ipRecords get() = list<IpRecord>("ip_records")

val researchStatusLabels = mapOf("PROPOSED" to "Đề xuất", "ONGOING" to "Đang thực hiện", "COMPLETED" to "Hoàn thành")
val taskStatusLabels = mapOf("TODO" to "Chưa làm", "IN_PROGRESS" to "Đang làm", "DONE" to "Hoàn thành")
val manuscriptStages = mapOf("DRAFT" to "Bản nháp", "SUBMITTED" to "Đã nộp", "UNDER_REVIEW" to "Đang phản biện",
    "REVISION" to "Sửa theo phản biện", "ACCEPTED" to "Được chấp nhận")
val ipStatusLabels = mapOf("PREPARING" to "Đang chuẩn bị", "FILED" to "Đã nộp đơn", "GRANTED" to "Đã cấp bằng")

internal fun LabServer.researchRoutes() {
    fun name(id: Int) = data.users.find { it.id == id }?.fullName.orEmpty()
    fun tasksOf(p: ResearchProject) = data.researchTasks.filter { it.researchProjectId == p.id }
    // Sub-projects are the projects area's projects that name this one as their parent.
    fun subProjectsOf(p: ResearchProject) = data.projects.filter { it.parentRpCode == p.code }
    fun progressOf(p: ResearchProject) = tasksOf(p).map { it.progressPercent }.average().let { if (it.isNaN()) 0 else it.roundToInt() }
    fun scopeOf(req: Req) = if (req.query["scope"] == "all" && req.me.can("can_supervise_all")) "all" else "mine"
    fun matches(q: String?, vararg texts: String) = q.isNullOrBlank() || texts.any { it.contains(q.trim(), true) }
    fun common(p: ResearchProject) = arrayOf("id" to p.id, "code" to p.code, "title" to p.title,
        "level_label" to p.levelLabel, "status" to p.status, "status_label" to researchStatusLabels[p.status].orEmpty(),
        "progress_percent" to progressOf(p), "leader_name" to name(p.leaderId), "start_date" to p.startDate,
        "end_date" to p.endDate, "budget_display" to if (p.budget > 0) "%,d đ".format(p.budget).replace(',', '.') else "")
    fun visible(req: Req, id: Int): ResearchProject {
        if (!req.me.can("can_view_research_projects")) fail("Bạn không có quyền xem Đề tài KH&CN.", 403)
        val p = data.researchProjects.find { it.id == id } ?: fail("Không tìm thấy đề tài.", 404)
        if (!p.involves(req.me) && !req.me.can("can_supervise_all")) fail("Bạn không có quyền truy cập đề tài này.", 403)
        return p
    }

    get("api/v1/research-projects/") { req ->
        if (!req.me.can("can_view_research_projects")) fail("Bạn không có quyền xem Đề tài KH&CN.", 403)
        val scope = scopeOf(req)
        val inScope = data.researchProjects.filter { scope == "all" || it.involves(req.me) }
        val q = req.query["q"]; val status = req.query["status"]
        val rows = inScope.filter { (status.isNullOrEmpty() || it.status == status) && matches(q, it.title, it.code) }
        ok("scope" to scope, "can_supervise_all" to req.me.can("can_supervise_all"),
            "summary" to mapOf("total" to inScope.size, "ongoing" to inScope.count { it.status == "ONGOING" },
                "completed" to inScope.count { it.status == "COMPLETED" }),
            "research_projects" to rows.map { p ->
                val tasks = tasksOf(p)
                linkedMapOf(*common(p), "deliverables_total" to tasks.size,
                    "deliverables_done" to tasks.count { it.status == "DONE" },
                    "sub_projects_count" to subProjectsOf(p).size, "experiments_count" to p.experimentsCount)
            })
    }

    get("api/v1/research-projects/{id}/") { req ->
        val p = visible(req, req.int())
        ok("research_project" to linkedMapOf(*common(p), "description" to p.description),
            "deliverables" to tasksOf(p).map { t ->
                mapOf("id" to t.id, "title" to t.title, "description" to t.description, "status" to t.status,
                    "status_label" to taskStatusLabels[t.status].orEmpty(), "progress_percent" to t.progressPercent,
                    "due_date" to t.dueDate, "assignee_name" to name(t.assigneeId))
            },
            "sub_projects" to subProjectsOf(p).map { mapOf("id" to it.id, "code" to it.code, "name" to it.name, "status" to it.status) },
            "members" to p.members.map { mapOf("id" to it.userId, "name" to name(it.userId), "role" to it.role) })
    }

    post("api/v1/research-tasks/{id}/progress/") { req ->
        val t = data.researchTasks.find { it.id == req.int() } ?: fail("Không tìm thấy sản phẩm.", 404)
        val p = visible(req, t.researchProjectId)
        if (req.me.id != t.assigneeId && req.me.id != p.leaderId)
            fail("Chỉ người được giao hoặc chủ nhiệm đề tài mới được cập nhật sản phẩm này.", 403)
        val progress = req.json["progress"]?.asInt?.takeIf { it in 0..100 } ?: fail("Tiến độ phải từ 0 đến 100.")
        val status = req.str("status")?.takeIf { it in taskStatusLabels } ?: fail("Trạng thái không hợp lệ.")
        t.progressPercent = progress; t.status = status
        val comment = req.str("comment").orEmpty().trim()
        data.notifyUser(t.assigneeId, req.me, "${req.me.fullName} đã cập nhật sản phẩm \"${t.title}\": $progress%" +
            (if (comment.isNotEmpty()) " — $comment" else ""), "research_project:${p.id}")
        ok("message" to "Đã cập nhật tiến độ sản phẩm!", "project_progress" to progressOf(p))
    }

    get("api/v1/academic-outputs/") { req ->
        if (!req.me.can("can_view_publications")) fail("Bạn không có quyền xem Công bố & SHTT.", 403)
        val scope = scopeOf(req); val q = req.query["q"]; val me = req.me.id
        fun mine(ids: List<Int>) = scope == "all" || me in ids
        ok("scope" to scope,
            "publications" to data.publications.filter { mine(it.authorIds) && matches(q, it.title, it.journalName) }
                .map { mapOf("id" to it.id, "title" to it.title, "journal_name" to it.journalName,
                    "journal_rank" to it.journalRank, "indexing" to it.indexing, "year" to it.year, "doi" to it.doi) },
            "manuscripts" to data.manuscripts.filter { mine(it.authorIds + it.leadAuthorId) && matches(q, it.title, it.targetJournal) }
                .map { mapOf("id" to it.id, "title" to it.title, "stage" to it.stage,
                    "stage_label" to manuscriptStages[it.stage].orEmpty(), "progress_percent" to it.progressPercent,
                    "target_journal" to it.targetJournal, "journal_rank" to it.journalRank,
                    "lead_author" to name(it.leadAuthorId), "deadline" to it.deadline, "can_edit" to (it.leadAuthorId == me)) },
            "ip_items" to data.ipRecords.filter { mine(it.ownerIds) && matches(q, it.title, it.code) }
                .map { mapOf("id" to it.id, "code" to it.code, "title" to it.title, "ip_type_label" to it.ipTypeLabel,
                    "status" to it.status, "status_label" to ipStatusLabels[it.status].orEmpty(),
                    "progress_percent" to it.progressPercent, "registration_date" to it.registrationDate) })
    }

    post("api/v1/manuscripts/{id}/progress/") { req ->
        val m = data.manuscripts.find { it.id == req.int() } ?: fail("Không tìm thấy bản thảo.", 404)
        if (m.leadAuthorId != req.me.id) fail("Chỉ tác giả chính mới được cập nhật bản thảo này.", 403)
        val progress = req.json["progress"]?.asInt?.takeIf { it in 0..100 } ?: fail("Tiến độ phải từ 0 đến 100.")
        m.stage = req.str("stage")?.takeIf { it in manuscriptStages } ?: fail("Giai đoạn không hợp lệ.")
        m.progressPercent = progress
        ok("message" to "Đã cập nhật tiến độ bản thảo!")
    }
}
