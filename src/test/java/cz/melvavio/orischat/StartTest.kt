/*
 * Renders the login screen's whole window into a bitmap and writes it out as a PNG file. Native
 * graphics mode makes Robolectric draw real pixels. The test first waits for the login button, so
 * the screen has been composed before drawing.
 */
package cz.melvavio.orischat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: MainActivity against the stub server, its first screen saved as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val stub = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun startsOnTheLoginScreen() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Přihlásit").fetchSemanticsNodes().isNotEmpty() }
        val root = compose.activity.window.decorView.rootView
        // The bitmap matches the root view's measured size, which is non-zero only after layout.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, which owns the view hierarchy.
        compose.runOnUiThread { root.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, whose target folder must already exist;
        // PNG ignores the quality value 100.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
