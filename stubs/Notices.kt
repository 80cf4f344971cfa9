/*
 * Notices of the lab-server replacement (LabServer.kt), for tests and local runs: the system notifications that
 * the replacement creates for a user when others act on that user's tasks or projects, and the ELN reminders
 * that one user sends another. The areas that act add to them; the notifications area serves them.
 */
package com.brareto.lab.stubs

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class SysNotif(
    val id: Int = 0, val userId: Int = 0, val message: String = "", val link: String = "",
    var isRead: Boolean = false, val createdAt: String = "",
)

data class Reminder(
    val id: Int = 0, val experimentId: Int = 0, val senderId: Int = 0, val recipientId: Int = 0,
    val message: String = "", val createdAt: String = "",
)

val LabData.sysNotifs get() = list<SysNotif>("sys_notifs")
val LabData.reminders get() = list<Reminder>("reminders")

fun now(): String = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

/** Tells [userId] of what [actor] did, unless the actor is that user. */
fun LabData.notifyUser(userId: Int, actor: User, message: String, link: String = "") {
    if (userId != actor.id) sysNotifs += SysNotif(newId(), userId, message, link, false, now())
}
