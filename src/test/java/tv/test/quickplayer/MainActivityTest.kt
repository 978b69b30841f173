/*
 * Robolectric tests that start the app's launcher activity and check its screen, its web player
 * and its launch report. Each test calls launch first, which sets the shared failure and records
 * every Compose root as it is created. The helpers then search the newest root's semantics tree
 * for the title and the arrows, and the decor view for the WebView. A JVM-wide handler answers
 * each https request with a fake connection that throws the pending failure on connect and is
 * queued once disconnected.
 */
package tv.test.quickplayer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings.FORCE_DARK_OFF
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.io.*
import java.net.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Answers every https request of this JVM, so the launch report never leaves the machine.
    class Connection(url: URL) : HttpURLConnection(url) {
        /**
         * Holds one byte, so zero bytes left afterwards shows the report read the body.
         */
        val body = ByteArrayInputStream(byteArrayOf(1))
        override fun connect() { failure?.let { throw it } }
        override fun getInputStream() = body
        /**
         * A connection is queued only on disconnect, so a polled request has already finished.
         */
        override fun disconnect() { requests += this }
        override fun usingProxy() = false
    }

    companion object {
        val requests = LinkedBlockingQueue<Connection>()
        /**
         * Shared by every launch, and reset by each one, so a failure never carries over to the
         * next launch.
         */
        var failure: IOException? = null

        init {
            // The JVM accepts this factory only once, which is why it runs in the companion's
            // init. Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory {
                if (it != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = Connection(url)
                }
            }
        }
    }

    private val roots = mutableListOf<ViewRootForTest>()
    private lateinit var activity: Activity
    // Searches the view tree again on each access, and fails if there is no WebView.
    private val web get() = find(activity.window.decorView)!!

    // Starts the activity that the manifest declares as the launcher, as Android does.
    private fun launch(fail: IOException? = null) {
        failure = fail
        // After a second launch, nodes() reads the newest root, which is the new activity's
        // screen.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        val intent = getApplication().run { packageManager.getLaunchIntentForPackage(packageName)!! }
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activity = buildActivity(type, intent).setup().get()
    }

    private fun nodes(node: SemanticsNode = roots.last().semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    // Fails unless exactly one node's text equals the app name.
    private fun title() = nodes().single {
        it.config.getOrNull(Text)?.map { text -> text.text } == listOf(activity.getString(R.string.app_name))
    }.boundsInRoot

    // The bar's back and forward arrows, left to right.
    private fun arrows() = nodes().filter { OnClick in it.config }.sortedBy { it.boundsInRoot.left }

    private fun SemanticsNode.click() = config[OnClick].action!!()

    // Depth-first search that returns the first WebView it meets.
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it)) } }

    @Test
    fun startShowsTheTitledBarBetweenArrowsAboveThePlayer() {
        launch()
        val (back, forward) = arrows().map { it.boundsInRoot }
        // Index 1 of the location is the y coordinate, so the player's top must not be above the
        // arrows' bottom.
        assertTrue(back.right <= title().left && title().right <= forward.left && IntArray(2).also(web::getLocationInWindow)[1] >= back.bottom)
    }

    @Test
    fun launchReportGetsTheLaunchUrlAndReadsTheBodyOrPrintsItsFailure() {
        launch()
        val request = requests.poll(5, TimeUnit.SECONDS)!!
        // For example, an app name of "Quick Player" becomes "quickplayer".
        val app = activity.getString(R.string.app_name).lowercase().filterNot { it.isWhitespace() }
        assertEquals("https://launch.example/android/$app/launch", "${request.url}")
        assertEquals("GET", request.requestMethod)
        assertEquals(0, request.body.available())

        val printed = CountDownLatch(1)
        // Overriding printStackTrace releases the latch, which shows the app printed the failure.
        launch(object : UnknownHostException() {
            override fun printStackTrace() = printed.countDown()
        })
        assertTrue(printed.await(5, TimeUnit.SECONDS))
        // The title is still found after the failed report, so the screen stays up.
        title()
    }

    @Test
    fun playerPageLoadsWithJavaScriptAPlainClientAndNoForceDark() {
        launch()
        assertEquals("https://player.example/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(WebViewClient::class.java, shadowOf(web).webViewClient.javaClass)
        assertEquals(FORCE_DARK_OFF, web.settings.forceDark)
    }

    @Test
    fun arrowsMoveThroughHistoryOnlyWhenTheyCan() {
        launch()
        val (back, forward) = arrows()
        back.click()
        forward.click()
        // With empty history, neither arrow calls goBack or goForward.
        assertEquals(0, shadowOf(web).goBackInvocations + shadowOf(web).goForwardInvocations)
        shadowOf(web).pushEntryToHistory("a")
        shadowOf(web).pushEntryToHistory("b")
        back.click()
        assertEquals("a", web.url)
        forward.click()
        assertEquals("b", web.url)
    }
}
