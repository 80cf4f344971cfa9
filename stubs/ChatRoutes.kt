/*
 * Chat and members-directory area of the lab-server replacement (LabServer.kt), for tests and local runs:
 * api/v1/chat/conversations/ (the user's conversations with unread counts and last message),
 * chat/conversations/{id}/messages/ (participants only; reading marks them read), chat/conversations/{id}/send/
 * (JSON or multipart with an image, stored and served at media/chat/{id}/ to a known token), chat/dm/ and members/
 * (with media/avatars/{id}/, also to a known token).
 */
package com.brareto.lab.stubs

import java.util.Base64

/** A project channel (project_id set) or group, titled, or a direct conversation (type "DM", titled with the other's name). */
data class Conversation(
    val id: Int = 0, val title: String = "", val type: String = "GROUP", val projectId: Int? = null,
    val participantIds: List<Int> = emptyList(),
)

data class ChatMessage(
    val id: Int = 0, val conversationId: Int = 0, val senderId: Int = 0, val content: String = "",
    val imageId: Int? = null, val createdAt: String = "",
)

/** The last message id [userId] has read in a conversation. */
data class ReadMark(val conversationId: Int = 0, val userId: Int = 0, var lastReadId: Int = 0)

class ChatImage(val id: Int, val type: String, val bytes: ByteArray)

/** A member's phone, which the user record doesn't hold. */
data class MemberContact(val userId: Int = 0, val phone: String = "")

/** An unread message of one of the user's conversations, as notifications/pulse/ lists it (PulseMessageDto). */
data class UnreadMessage(
    val id: Int, val conversationId: Int, val conversationTitle: String, val senderName: String,
    val content: String, val createdAt: String,
)

val LabData.conversations get() = list<Conversation>("conversations")
val LabData.chatMessages get() = list<ChatMessage>("chat_messages")
val LabData.readMarks get() = list<ReadMark>("chat_read_marks")
val LabData.chatImages get() = list<ChatImage>("chat_images")
val LabData.memberContacts get() = list<MemberContact>("member_contacts")

private fun LabData.name(id: Int) = users.find { it.id == id }?.let { it.fullName.ifBlank { it.username } } ?: "Ẩn danh"

private fun LabData.titleFor(c: Conversation, u: User) =
    if (c.type == "DM") name(c.participantIds.firstOrNull { it != u.id } ?: u.id) else c.title

private fun LabData.lastRead(c: Conversation, u: User) =
    readMarks.find { it.conversationId == c.id && it.userId == u.id }?.lastReadId ?: 0

private fun LabData.unread(c: Conversation, u: User) =
    chatMessages.filter { it.conversationId == c.id && it.senderId != u.id && it.id > lastRead(c, u) }

private fun preview(m: ChatMessage) = m.content.ifBlank { if (m.imageId != null) "[Hình ảnh]" else "" }

fun LabServer.unreadMessagesFor(u: User): List<UnreadMessage> =
    data.conversations.filter { u.id in it.participantIds }.flatMap { c ->
        data.unread(c, u).map { UnreadMessage(it.id, c.id, data.titleFor(c, u), data.name(it.senderId), preview(it), it.createdAt) }
    }

private fun LabServer.messageJson(m: ChatMessage, u: User) = mapOf(
    "id" to m.id, "sender_id" to m.senderId, "sender_name" to data.name(m.senderId), "is_mine" to (m.senderId == u.id),
    "content" to m.content, "image_url" to (m.imageId?.let { "${baseUrl}media/chat/$it/" } ?: ""), "created_at" to m.createdAt,
)

private fun LabServer.joined(req: Req): Conversation {
    val c = data.conversations.find { it.id == req.int() } ?: fail("Không tìm thấy cuộc trò chuyện", 404)
    if (req.me.id !in c.participantIds) fail("Bạn không thuộc cuộc trò chuyện này", 403)
    return c
}

internal fun LabServer.chatRoutes() {
    badgeCounters += { u, b -> b.merge("unread_messages", unreadMessagesFor(u).size, Int::plus) }

    get("api/v1/chat/conversations/") { req ->
        val u = req.me
        val list = data.conversations.filter { u.id in it.participantIds }.map { c ->
            val last = data.chatMessages.lastOrNull { it.conversationId == c.id }
            mapOf(
                "id" to c.id, "title" to data.titleFor(c, u), "type" to c.type, "project_id" to c.projectId,
                "unread_count" to data.unread(c, u).size, "last_message" to (last?.let(::preview) ?: ""),
                "last_sender" to (last?.let { data.name(it.senderId) } ?: ""), "last_message_at" to (last?.createdAt ?: ""),
                "participant_count" to c.participantIds.size,
            )
        }.sortedByDescending { it["last_message_at"] as String }
        ok("conversations" to list)
    }

    get("api/v1/chat/conversations/{id}/messages/") { req ->
        val c = joined(req)
        val msgs = data.chatMessages.filter { it.conversationId == c.id }
        msgs.lastOrNull()?.let { last ->
            val mark = data.readMarks.find { it.conversationId == c.id && it.userId == req.me.id }
            if (mark == null) data.readMarks += ReadMark(c.id, req.me.id, last.id) else mark.lastReadId = last.id
        }
        ok("conversation_id" to c.id, "messages" to msgs.map { messageJson(it, req.me) })
    }

    post("api/v1/chat/conversations/{id}/send/") { req ->
        val c = joined(req)
        var content: String
        var imageId: Int? = null
        if (req.header("Content-Type").orEmpty().startsWith("multipart/", true)) {
            val parts = req.parts()
            content = parts["content"]?.bytes?.toString(Charsets.UTF_8).orEmpty().trim()
            val img = parts["image"]?.takeIf { it.bytes.isNotEmpty() } ?: fail("Chưa chọn ảnh")
            if (img.type?.startsWith("image/") == false) fail("Tệp gửi lên không phải ảnh")
            imageId = data.newId().also { data.chatImages += ChatImage(it, img.type ?: "image/jpeg", img.bytes) }
        } else {
            content = req.str("content").orEmpty().trim()
            if (content.isEmpty()) fail("Tin nhắn trống")
        }
        val m = ChatMessage(data.newId(), c.id, req.me.id, content, imageId, now())
        data.chatMessages += m
        ok("message" to messageJson(m, req.me))
    }

    get("media/chat/{id}/") { req ->
        val img = data.chatImages.find { it.id == req.int() } ?: fail("Không tìm thấy ảnh", 404)
        Reply(200, img.bytes, img.type)
    }

    get("media/avatars/{id}/") { req ->
        val u = data.users.find { it.id == req.int() && it.avatarPng.isNotEmpty() } ?: fail("Không tìm thấy ảnh", 404)
        Reply(200, Base64.getDecoder().decode(u.avatarPng), "image/png")
    }

    post("api/v1/chat/dm/") { req ->
        val me = req.me
        val other = data.users.find { it.id == req.json["user_id"]?.asInt } ?: fail("Không tìm thấy thành viên")
        if (other.id == me.id) fail("Không thể nhắn tin cho chính mình")
        val c = data.conversations.find { it.type == "DM" && it.participantIds.toSet() == setOf(me.id, other.id) }
            ?: Conversation(data.newId(), "", "DM", null, listOf(me.id, other.id)).also { data.conversations += it }
        ok("conversation_id" to c.id, "title" to data.titleFor(c, me))
    }

    get("api/v1/members/") { req ->
        val q = req.query["q"].orEmpty().trim()
        val members = data.users.filter { u -> q.isEmpty() || listOf(u.fullName, u.roleLabel, u.email).any { it.contains(q, true) } }
            .map { u ->
                mapOf("id" to u.id, "display_name" to data.name(u.id), "role_label" to u.roleLabel, "email" to u.email,
                    "phone" to (data.memberContacts.find { it.userId == u.id }?.phone ?: ""), "avatar_url" to u.avatarUrl(baseUrl),
                    "is_me" to (u.id == req.me.id))
            }
        ok("total" to members.size, "members" to members)
    }
}
