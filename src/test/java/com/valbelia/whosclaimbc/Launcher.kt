package com.valbelia.whosclaimbc

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the app as Android does (WhosClaimApp, then MainActivity)
 * under Robolectric with the stand-ins and the replacement server, waits for the main menu and
 * writes target/screenshots/main_menu.png. Not a test (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ComposeForceRedrawShadow::class])
class Launcher {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ReplacementServerRule()).around(compose)

    @Test
    fun start() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Find Claim Here").fetchSemanticsNodes().isNotEmpty() }
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val file = File("target/screenshots/main_menu.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main menu shown; screenshot: ${file.absolutePath}")
    }
}

