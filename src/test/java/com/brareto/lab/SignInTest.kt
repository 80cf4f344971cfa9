/*
 * Drives the sign-in screen against the test server through client-side validation, a rejected
 * password, a session restored on a second launch, and a stored token the server no longer knows.
 */
package com.brareto.lab

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun blankFieldsShowTheFormsMessageAndSendNothing() {
        launch()
        fillSignIn("", "")
        waitFor("Vui lòng nhập email/tên đăng nhập và mật khẩu.")
        // The request log stays empty, so blank fields are refused before any network call.
        assertEquals(emptyList<String>(), server.requests)
    }

    @Test fun wrongPasswordShowsTheServersError() {
        launch()
        fillSignIn("lead", "sai-mat-khau")
        waitFor("Sai tài khoản hoặc mật khẩu.")
        // No token is issued for the wrong password.
        assertTrue(server.tokens.isEmpty())
    }

    @Test fun rightPasswordShowsTabsAndGreetingThenASecondStartRestoresTheSession() {
        signIn("member")
        waitFor("Chào mừng", substring = true)
        scenario!!.close()
        launch()
        waitFor("Quản lý")
        rule.waitForIdle()
        // With no password field after relaunch, the stored session has skipped the form.
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("Mật khẩu")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aStoredTokenTheServerForgotReturnsToTheFormWithTheExpiryMessage() {
        signIn()
        scenario!!.close()
        // The server forgets every token while the app still holds its stored one.
        server.tokens.clear()
        launch()
        // The loads refused beside /me/ show the same message as snackbars, so the form is awaited first.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("Mật khẩu")).fetchSemanticsNodes().isNotEmpty() }
        waitFor("Phiên đăng nhập đã hết hạn", substring = true)
    }
}
