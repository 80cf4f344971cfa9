/*
 * Manage area of the lab-server replacement (LabServer.kt), for tests and local runs: the user's own
 * notes (api/v1/notes/...), the facilities overview and usage logs (api/v1/facilities/...) and the
 * finance summary computed from the funds' transactions (api/v1/finance/summary/).
 */
package com.brareto.lab.stubs

import java.time.LocalDate
import java.util.Locale

data class Note(
    val id: Int = 0, val userId: Int = 0, var title: String = "", var content: String = "",
    var isPinned: Boolean = false, var updatedAt: String = "",
)

/** category is DEVICE or CHEMICAL; the item is low on stock while quantity is under lowStockThreshold. */
data class Equipment(
    val id: Int = 0, val name: String = "", val sku: String = "", val category: String = "", var quantity: Double = 0.0,
    val unit: String = "", val location: String = "", val lowStockThreshold: Double = 0.0,
)

data class Allocation(
    val id: Int = 0, val equipmentId: Int = 0, val userId: Int = 0, val quantity: Double = 0.0,
    val allocatedDate: String = "", val purpose: String = "",
)

data class UsageLog(
    val id: Int = 0, val equipmentId: Int = 0, val userId: Int = 0, val quantityUsed: Double = 0.0,
    val useDate: String = "", val purpose: String = "", val notes: String = "",
)

data class Fund(val id: Int = 0, val name: String = "", val description: String = "")

/** amount in đồng; type INCOME or EXPENSE; only COMPLETED transactions move a balance. */
data class FundTxn(
    val id: Int = 0, val fundId: Int = 0, val title: String = "", val type: String = "EXPENSE",
    val status: String = "COMPLETED", val amount: Long = 0, val date: String = "", val projectName: String = "",
)

val LabData.notes get() = list<Note>("notes")
val LabData.equipment get() = list<Equipment>("equipment")
val LabData.allocations get() = list<Allocation>("allocations")
val LabData.usageLogs get() = list<UsageLog>("usage_logs")
val LabData.funds get() = list<Fund>("funds")
val LabData.fundTxns get() = list<FundTxn>("transactions")

private val categoryLabels = mapOf("DEVICE" to "Thiết bị", "CHEMICAL" to "Hóa chất")

/** 1234567 → "1.234.567 đ". */
private fun vnd(amount: Long): String = "%,d".format(Locale.US, amount).replace(',', '.') + " đ"

private fun num(d: Double): String = if (d % 1.0 == 0.0) d.toLong().toString() else d.toString()

private fun Equipment.json() = mapOf("id" to id, "name" to name, "sku" to sku, "category" to category,
    "category_label" to categoryLabels[category].orEmpty(), "quantity" to quantity, "unit" to unit,
    "location" to location, "is_low_stock" to (quantity < lowStockThreshold))

private fun LabData.ownNote(req: Req, id: Int) = notes.find { it.id == id && it.userId == req.me.id }
    ?: fail("Không tìm thấy ghi chú.", 404)

private fun FundTxn.signed() = when { status != "COMPLETED" -> 0L; type == "INCOME" -> amount; else -> -amount }

internal fun LabServer.manageRoutes() {
    // Notes: each user sees and changes only their own; pinned first, then the latest changed.
    get("api/v1/notes/") { req ->
        ok("notes" to data.notes.filter { it.userId == req.me.id }
            .sortedWith(compareByDescending<Note> { it.isPinned }.thenByDescending { it.updatedAt }))
    }
    post("api/v1/notes/save/") { req ->
        val title = req.str("title")?.trim().orEmpty()
        if (title.isEmpty()) fail("Tiêu đề ghi chú không được để trống.")
        val content = req.str("content").orEmpty()
        val pinned = req.json["is_pinned"]?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        val id = req.json["id"]?.takeUnless { it.isJsonNull }?.asInt
        if (id == null) data.notes += Note(data.newId(), req.me.id, title, content, pinned, now())
        else data.ownNote(req, id).apply { this.title = title; this.content = content; isPinned = pinned; updatedAt = now() }
        ok()
    }
    post("api/v1/notes/{id}/delete/") { req -> data.notes.remove(data.ownNote(req, req.int())); ok() }

    // Facilities: q matches name, SKU or location; the summary counts the whole stock, not the filtered list.
    get("api/v1/facilities/") { req ->
        val q = req.query["q"].orEmpty().trim()
        val cat = req.query["category"].orEmpty()
        val all = data.equipment
        val mine = data.allocations.filter { it.userId == req.me.id }
        fun eq(id: Int) = all.find { it.id == id }
        ok(
            "summary" to mapOf("total" to all.size, "devices" to all.count { it.category == "DEVICE" },
                "chemicals" to all.count { it.category == "CHEMICAL" }, "low_stock" to all.count { it.quantity < it.lowStockThreshold },
                "my_allocations" to mine.size),
            "equipments" to all.filter { e -> (cat.isEmpty() || e.category == cat) &&
                (q.isEmpty() || listOf(e.name, e.sku, e.location).any { it.contains(q, ignoreCase = true) }) }.map { it.json() },
            "my_allocations" to mine.map { a -> mapOf("id" to a.id, "equipment_id" to a.equipmentId,
                "equipment_name" to eq(a.equipmentId)?.name.orEmpty(), "quantity" to a.quantity, "unit" to eq(a.equipmentId)?.unit.orEmpty(),
                "allocated_date" to a.allocatedDate, "purpose" to a.purpose) },
            "recent_logs" to data.usageLogs.filter { it.userId == req.me.id }.sortedByDescending { it.id }.take(10).map { l ->
                mapOf("id" to l.id, "equipment_name" to eq(l.equipmentId)?.name.orEmpty(), "quantity_used" to l.quantityUsed,
                    "unit" to eq(l.equipmentId)?.unit.orEmpty(), "use_date" to l.useDate, "purpose" to l.purpose) },
        )
    }
    post("api/v1/facilities/{id}/log-usage/") { req ->
        val e = data.equipment.find { it.id == req.int() } ?: fail("Không tìm thấy thiết bị.", 404)
        val n = req.str("quantity")?.trim()?.replace(',', '.')?.toDoubleOrNull()
        if (n == null || n.isNaN() || n <= 0) fail("Số lượng phải là một số dương.")
        if (n > e.quantity) fail("Số lượng vượt quá tồn kho (${num(e.quantity)} ${e.unit}).")
        e.quantity = (e.quantity.toBigDecimal() - n.toBigDecimal()).toDouble()
        data.usageLogs += UsageLog(data.newId(), e.id, req.me.id, n, LocalDate.now().toString(),
            req.str("purpose").orEmpty(), req.str("notes").orEmpty())
        ok("message" to "Đã ghi nhận ${num(n)} ${e.unit} ${e.name}.")
    }

    // Finance: balances from completed transactions; "recent" is the ten latest transactions listed.
    get("api/v1/finance/summary/") { req ->
        if (!req.me.can("can_view_finance")) fail("Bạn không có quyền xem Tài chính & Quỹ.", 403)
        val recent = data.fundTxns.sortedWith(compareByDescending<FundTxn> { it.date }.thenByDescending { it.id }).take(10)
        fun balance(f: Fund) = data.fundTxns.filter { it.fundId == f.id }.sumOf { it.signed() }
        ok(
            "summary" to mapOf("total_balance_display" to vnd(data.funds.sumOf { balance(it) }),
                "recent_income_display" to vnd(recent.filter { it.type == "INCOME" }.sumOf { it.signed() }),
                "recent_expense_display" to vnd(-recent.filter { it.type == "EXPENSE" }.sumOf { it.signed() }),
                "fund_count" to data.funds.size),
            "funds" to data.funds.map { mapOf("id" to it.id, "name" to it.name, "balance_display" to vnd(balance(it)), "description" to it.description) },
            "transactions" to recent.map { t -> mapOf("id" to t.id, "title" to t.title, "type" to t.type, "status" to t.status,
                "amount_display" to vnd(t.amount), "date" to t.date, "fund_name" to data.funds.find { it.id == t.fundId }?.name.orEmpty(),
                "project_name" to t.projectName) },
        )
    }
}
