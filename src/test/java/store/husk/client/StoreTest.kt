/*
 * Robolectric tests run MainActivity against the stubs/store.py server. serve writes a generated
 * catalog.json to a temporary folder and starts the stub on the port from STORE_URL. start builds
 * the activity, captures its Compose root and waits for a text. await idles the main looper until
 * that text appears in the semantics tree, and button reads the text's parent node. Call serve
 * before start, except when testing the unreachable case.
 */
package store.husk.client

import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Disabled
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.Socket

// MainActivity against stubs/store.py
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val folder = TemporaryFolder()
    private var server: Process? = null
    private lateinit var activity: MainActivity
    private lateinit var root: ViewRootForTest

    private fun serve(vararg platforms: String) {
        // Entry i gets id "i", version "1.i" and file "i.apk", so serve("android", "ios") lists
        // App 0 (v1.0) and App 1 (v1.1).
        folder.root.resolve("catalog.json").writeText(platforms.withIndex().joinToString(",", "[", "]") { (i, p) ->
            """{"id":"$i","name":"App $i","platform":"$p","version":"1.$i","description":"Text $i","file":"$i.apk"}"""
        })
        val port = STORE_URL.substringAfterLast(':')
        server = ProcessBuilder("python3", "stubs/store.py", folder.root.path, port).start()
        // Polls up to 100 times at 50 ms, returning from serve at the first accepted connection;
        // if none is accepted, serve still returns normally.
        repeat(100) { runCatching { return Socket("127.0.0.1", port.toInt()).close() }; Thread.sleep(50) }
    }

    @After fun stop() { server?.run { destroy(); waitFor() } }

    private fun start(text: String) {
        // Set before buildActivity so the callback captures the root when the Compose view is
        // created.
        ViewRootForTest.onViewCreatedCallback = { root = it }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await(text)
    }

    /**
     * false selects the unmerged tree, so a text node is found by itself rather than merged into
     * its button.
     */
    private fun find(text: String) = root.semanticsOwner.getAllSemanticsNodes(false)
        .find { n -> n.config.getOrElse(Text) { listOf() }.any { it.text == text } }

    private fun await(text: String): SemanticsNode {
        // Up to 500 rounds of 20 ms, idling the looper each time so posted UI updates take effect.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); find(text)?.let { return it }; Thread.sleep(20) }
        error("not shown: $text")
    }

    /**
     * The parent holds the button's Disabled and OnClick semantics.
     */
    private fun button(text: String) = await(text).parent!!.config

    @Test fun listsTheAndroidAppsAndTheirAvailability() {
        folder.newFile("0.apk")
        serve("android", "android", "ios")
        start("husk-store")
        await("v1.0 \u00b7 Text 0")
        await("v1.1 \u00b7 Text 1")
        // App 2 is the ios entry.
        assertNull(find("App 2"))
        assertFalse(Disabled in button("Installieren"))
        assertTrue(Disabled in button("Bald verf\u00fcgbar"))
    }

    @Test fun statusTellsAnUnreachableServerAndAnEmptyCatalog() {
        // No server is running yet; the second start runs after serving only an ios entry.
        start("Server nicht erreichbar: $STORE_URL")
        serve("ios")
        start("Keine Android-Apps im Katalog")
    }

    @Test fun installStartsTheInstallerOrTellsTheDownloadFailed() {
        val apk = folder.newFile("0.apk").apply { writeText("APK 0") }
        serve("android")
        start("Installieren")
        button("Installieren")[OnClick].action!!()
        await("Installation von App 0 gestartet")
        val intent = shadowOf(activity).nextStartedActivity
        // an ACTION_VIEW intent, whose action toUri leaves out
        assertEquals("content://store.husk.client.fileprovider/cache/0.apk#Intent;" +
            "type=application/vnd.android.package-archive;launchFlags=0x1;end", intent.toUri(0))
        assertEquals("APK 0", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())

        // Without the file, the second download fails and no installer activity is started.
        apk.delete()
        button("Installieren")[OnClick].action!!()
        await("Download von App 0 fehlgeschlagen")
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
