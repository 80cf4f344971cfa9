/*
 * Drives a single Robolectric launch of MainActivity. It waits up to ten seconds for either the
 * sign-in form or the signed-in tabs, and fills and submits the form only when a server URL
 * property is set and the form is actually showing. It then optionally taps a tab, renders the
 * activity's decor view into a bitmap and saves that bitmap as a PNG. System properties supply
 * every input, with fallback credentials for the user and the password.
 */
package com.brareto.lab

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, MainActivity under Robolectric, as a user would (README): with -Dlab.url it signs in to
 * that server (-Dlab.user, -Dlab.password), opens the tab -Dlab.tab names if given, and writes what the screen shows
 * to target/app-screen.png. Not a test: run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppRun {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Returns true when at least one node carries exactly this text. Unlike onNode, it works as a
     * probe that never fails when nothing matches.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun run() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { shows("Đăng nhập") || shows("Quản lý") }
        // takeIf skips the form when the app started already signed in, so a stored session is
        // reused instead.
        System.getProperty("lab.url")?.takeIf { shows("Đăng nhập") }?.let { url ->
            fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
            field("Email hoặc tên đăng nhập").performTextInput(System.getProperty("lab.user", "lead"))
            field("Mật khẩu").performTextInput(System.getProperty("lab.password", "lead123"))
            // Clearing first replaces whatever text the field already holds, rather than appending
            // the URL to it.
            field("Địa chỉ máy chủ").performTextClearance()
            field("Địa chỉ máy chủ").performTextInput(url)
            rule.onNode(hasText("Đăng nhập") and !hasSetTextAction()).performClick()
            rule.waitUntil(15_000) { shows("Quản lý") }
        }
        // Taps the first match, because the same label can show in more than one node.
        System.getProperty("lab.tab")?.let { rule.onAllNodes(hasText(it))[0].performClick() }
        // The fixed pause gives loads started by the tab time to arrive. waitForIdle only waits
        // for the UI to settle.
        Thread.sleep(2_000)
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's measured size, so the qualifier fixes the PNG's
            // pixels: 411dp at xhdpi (2x) is 822 px wide, and 891dp is 1782 px high.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG compression is lossless, so the quality value of 100 has no effect. The path is
            // relative to the working directory.
            File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
