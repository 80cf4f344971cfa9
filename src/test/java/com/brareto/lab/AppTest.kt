package com.brareto.lab

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brareto.lab.data.api.ApiClient
import com.brareto.lab.data.local.dataStore
import com.brareto.lab.stubs.LabServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the app as its users do: MainActivity under Robolectric, against the lab-server replacement started
 * in-process. The stored preferences are cleared first, as the process-wide DataStore outlives each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var server: LabServer
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server = LabServer().start()
        runBlocking { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { it.clear() } }
    }

    @After fun stopServer() {
        scenario?.close()
        server.stop()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Starts the app and signs in through the form; the tabs show, and the loads the sign-in started are done. */
    fun signIn(user: String = "lead", password: String = user + "123") {
        launch()
        fillSignIn(user, password)
        waitFor("Quản lý")
        settle()
    }

    /** Waits until every call the app made to the server is answered and its result applied. */
    fun settle() {
        val idle = { ApiClient.http.dispatcher.run { runningCallsCount() + queuedCallsCount() } == 0 }
        rule.waitUntil(10_000) { rule.waitForIdle(); idle() && run { rule.waitForIdle(); idle() } }
    }

    fun fillSignIn(user: String, password: String) {
        waitFor("Email hoặc tên đăng nhập")
        field("Email hoặc tên đăng nhập").performTextInput(user)
        field("Mật khẩu").performTextInput(password)
        field("Địa chỉ máy chủ").performTextClearance()
        field("Địa chỉ máy chủ").performTextInput(server.baseUrl)
        rule.onNode(hasText("Đăng nhập") and !hasSetTextAction()).performClick()
    }

    fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000): SemanticsNodeInteraction {
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring))[0]
    }

    fun waitGone(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    fun click(text: String) = waitFor(text).performClick()
}
