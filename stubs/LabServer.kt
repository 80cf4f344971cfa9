/*
 * A replacement for the lab server the app talks to (BraretoApiService), for tests and local runs:
 * a JDK HttpServer on 127.0.0.1 whose data lives in memory, seeded from stubs/seed.json. Each area
 * registers its routes from its own file (AuthRoutes.kt, ...), called from the init block below.
 * Start it locally: mvn -o -q exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.brareto.lab.stubs.LabServerKt -Dlab.port=8765
 */
package com.brareto.lab.stubs

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

/** Stub classes' camelCase fields are read and written as snake_case keys. */
@PublishedApi internal val gson: Gson =
    GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

data class Org(val id: Int = 0, val name: String = "")

/** capabilities holds CapabilitiesDto's keys (can_supervise_all, can_send_reminders, ...). */
data class User(
    val id: Int = 0, val username: String = "", val email: String = "", val password: String = "",
    val fullName: String = "", val roleLabel: String = "", val avatarPng: String = "",
    val capabilities: Map<String, Boolean> = emptyMap(),
) {
    fun can(cap: String) = capabilities[cap] == true
    /** avatarPng, the user's picture as base64 PNG in the seed, is served at media/avatars/{id}/ to a known token. */
    fun avatarUrl(baseUrl: String) = if (avatarPng.isEmpty()) "" else "${baseUrl}media/avatars/$id/"
    fun profile(baseUrl: String) = mapOf("id" to id, "username" to username, "email" to email, "full_name" to fullName,
        "role_label" to roleLabel, "avatar_url" to avatarUrl(baseUrl), "can_send_reminders" to can("can_send_reminders"))
}

/**
 * The in-memory store. An area keeps its collection as `val LabData.things get() = list<Thing>("things")`:
 * the list is decoded from the seed's "things" array on first use (empty when absent), then kept.
 * Seed ids stay below 1000; newId() gives ids above it.
 */
class LabData(val seed: JsonObject) {
    var org: Org = gson.fromJson(seed["organization"], Org::class.java)
    val lists = HashMap<String, MutableList<*>>()
    private var seq = 1000
    fun newId() = ++seq

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T> list(key: String): MutableList<T> = lists.getOrPut(key) {
        seed[key]?.asJsonArray?.mapTo(mutableListOf()) { gson.fromJson(it, T::class.java) } ?: mutableListOf<T>()
    } as MutableList<T>

    val users get() = list<User>("users")
}

/** Thrown by a handler to answer {"ok":false,"error":msg} with the given status. */
class HttpError(val status: Int, msg: String) : Exception(msg)

fun fail(msg: String, status: Int = 200): Nothing = throw HttpError(status, msg)
fun ok(vararg kv: Pair<String, Any?>): Map<String, Any?> = linkedMapOf("ok" to true, *kv)

/** A reply with a status other than 200, or raw bytes (body as ByteArray) of the given type. */
class Reply(val status: Int, val body: Any?, val type: String = "application/json; charset=utf-8")

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

class Req(val ex: HttpExchange, val params: Map<String, String>, val token: String?, val user: User?, val body: ByteArray) {
    val me: User get() = user!!
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun int(name: String = "id"): Int = params[name]?.toIntOrNull() ?: fail("Tham số $name không hợp lệ", 400)
    val query: Map<String, String> by lazy {
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }
    }
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }
            .getOrElse { fail("Dữ liệu gửi lên không hợp lệ", 400) }
    }
    fun str(key: String): String? = json[key]?.takeUnless { it.isJsonNull }?.asString

    /** The parts of a multipart/form-data body, by name. */
    fun parts(): Map<String, Part> {
        val boundary = header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail("Cần multipart/form-data", 400)
        return MultipartReader(Buffer().write(body), boundary).use { r ->
            generateSequence { r.nextPart() }.map { p ->
                val cd = p.headers["Content-Disposition"].orEmpty()
                fun attr(a: String) = Regex("[; ]$a=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                Part(attr("name").orEmpty(), attr("filename"), p.headers["Content-Type"], p.body.readByteArray())
            }.associateBy { it.name }
        }
    }
}

class LabServer(port: Int = 0) {
    private class Route(val method: String, val parts: List<String>, val open: Boolean, val h: (Req) -> Any?)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()

    val baseUrl = "http://127.0.0.1:${http.address.port}/"
    val data = LabData(JsonParser.parseString(loadSeed()).asJsonObject)

    /** Signed-in tokens → user id; a test may clear it to expire sessions. */
    val tokens = HashMap<String, Int>()

    /** "METHOD path" of each request received, in order. */
    val requests = mutableListOf<String>()

    /** Each area adds its counts here: badgeCounters += { user, b -> b.merge("unread_messages", n, Int::plus) }. */
    val badgeCounters = mutableListOf<(User, MutableMap<String, Int>) -> Unit>()

    init {
        authRoutes()
        manageRoutes()
        elnRoutes()
        researchRoutes()
        projectRoutes()
        chatRoutes()
        notificationRoutes()
        http.createContext("/") { handle(it) }
    }

    fun start(): LabServer = apply { http.start() }
    fun stop() = http.stop(0)

    /** Registers a route; path as in BraretoApiService (e.g. "api/v1/notes/{id}/delete/"). open = no token needed. */
    fun route(method: String, path: String, open: Boolean = false, h: (Req) -> Any?) {
        routes += Route(method, path.trimStart('/').split('/'), open, h)
    }
    fun get(path: String, h: (Req) -> Any?) = route("GET", path, h = h)
    fun post(path: String, h: (Req) -> Any?) = route("POST", path, h = h)

    fun newToken(u: User): String =
        ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { tokens[it] = u.id }

    fun badges(u: User): Map<String, Int> =
        linkedMapOf("unread_notifications" to 0, "unread_messages" to 0, "urgent_eln" to 0)
            .also { b -> badgeCounters.forEach { it(u, b) } }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(data) { dispatch(ex) }.let { it as? Reply ?: Reply(200, it) }
        } catch (e: HttpError) {
            Reply(e.status, mapOf("ok" to false, "error" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, mapOf("ok" to false, "error" to "Lỗi máy chủ: $e"))
        }
        val bytes = reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray()
        ex.responseHeaders["Content-Type"] = reply.type
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(ex: HttpExchange): Any? {
        val body = ex.requestBody.use { it.readBytes() }
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val segs = ex.requestURI.path.trimStart('/').split('/')
        val candidates = routes.filter { r -> r.parts.size == segs.size &&
            r.parts.indices.all { r.parts[it].startsWith("{") || r.parts[it] == segs[it] } }
        val route = candidates.firstOrNull { it.method == ex.requestMethod }
            ?: if (candidates.isEmpty()) fail("Không tìm thấy", 404) else fail("Phương thức không được hỗ trợ", 405)
        val params = route.parts.indices.filter { route.parts[it].startsWith("{") }
            .associate { route.parts[it].trim('{', '}') to segs[it] }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = token?.let { tokens[it] }?.let { id -> data.users.find { it.id == id } }
        if (!route.open && user == null)
            fail(if (token.isNullOrEmpty()) "Chưa đăng nhập." else "Phiên đăng nhập đã hết hạn, vui lòng đăng nhập lại.", 401)
        return route.h(Req(ex, params, token, user, body))
    }

    private fun loadSeed(): String = LabServer::class.java.getResource("/seed.json")?.readText()
        ?: File("stubs/seed.json").readText()
}

fun main(args: Array<String>) {
    val port = (System.getProperty("lab.port") ?: args.firstOrNull())?.toInt() ?: 8765
    println(LabServer(port).start().baseUrl)
    Thread.currentThread().join()
}
