/*
 * Sign-in area of the lab-server replacement (LabServer.kt), for tests and local runs:
 * api/v1/auth/login/, me/ and logout/ over the users of the in-memory data.
 */
package com.brareto.lab.stubs

/** The reply parts login and me share: user, organization, capabilities and badges. */
fun LabServer.session(u: User): Array<Pair<String, Any?>> = arrayOf(
    "user" to u.profile(baseUrl), "organization" to data.org, "capabilities" to u.capabilities, "badges" to badges(u),
)

internal fun LabServer.authRoutes() {
    // "email" takes the e-mail or the user name; a wrong pair answers 200 with ok false.
    route("POST", "api/v1/auth/login/", open = true) { req ->
        val login = req.str("email").orEmpty().trim()
        val u = data.users.find { login.isNotEmpty() && (it.email.equals(login, true) || it.username.equals(login, true)) }
        if (u == null || u.password != req.str("password")) fail("Sai tài khoản hoặc mật khẩu.")
        ok("token" to newToken(u), *session(u))
    }
    get("api/v1/auth/me/") { ok(*session(it.me)) }
    post("api/v1/auth/logout/") { tokens.remove(it.token); ok("message" to "Đã đăng xuất.") }
}
