/*
 * Creates a gallery folder and uploads an image into it as anna, answering the system picker's
 * request with Robolectric's activity shadow. The picked file is a temp copy of an image the stub
 * serves, so the upload carries real image bytes. Afterwards the test checks the folder count, the
 * summary line, and the list item that shows both caption and folder name.
 */
package cz.melvavio.orischat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val stub = StubServer(loginAs = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun createAnAlbumAndUploadAPickedImageIntoIt() {
        waitForText("Chatovací místnosti")
        compose.onNodeWithContentDescription("Galerie").performClick()
        // The empty-gallery text marks a loaded, empty gallery, so the counts below start at zero.
        waitForText("Zatím tu nejsou žádné fotografie.")

        compose.onNodeWithText("Nová složka").performClick()
        compose.onNode(hasSetTextAction() and hasText("Název složky")).performTextInput("Výlety")
        compose.onNodeWithText("Vytvořit").performClick()
        // The folder label shows its photo count in parentheses.
        waitForText("Výlety (0)")

        // This click starts an activity for result; the shadow records it so that its intent can
        // be answered below.
        compose.onNodeWithText("Vybrat fotku").performClick()
        val image = File.createTempFile("hory", ".png")
        image.writeBytes(URI("${stub.url}/uploads/avatars/anna.png").toURL().readBytes())
        val activity = shadowOf(compose.activity)
        // Answers the recorded picker request with RESULT_OK and a file Uri, as a picker app
        // would; the intent passed must be the one the app started.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.onNode(hasSetTextAction() and hasText("Popisek")).performTextInput("Na horách")
        // Picks the new folder as the upload's target, so the photo is not left unsorted.
        compose.onNodeWithText("Výlety").performClick()
        // The upload button sits below the form, so it is scrolled into view before the click.
        compose.onNodeWithText("Nahrát").performScrollTo().performClick()

        waitForText("Výlety (1)")
        // One photo in total and none outside a folder.
        compose.onNodeWithText("Fotografií: 1 · nezařazených: 0").assertExists()
        // The photo list is lazy, so it is scrolled by index until an item shows both the caption
        // and the folder name.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Na horách") and hasText("Výlety"))
    }
}
