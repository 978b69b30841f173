/*
 * Starts an activity that sends one background GET request to a launch URL built from the app's
 * name, then shows a web page in a full-screen WebView under a top bar with back and forward
 * buttons. The request runs on the IO dispatcher in the activity's lifecycle scope and is separate
 * from the UI. The WebView is created by the AndroidView factory and stored in Compose state. The
 * bar buttons read it from that state, so their clicks do nothing until the factory has run.
 */
package tv.test.quickplayer

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL
import tv.test.quickplayer.ui.theme.QuickPlayerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Lowercases the app name and strips every whitespace run to form a path segment, so
        // "Quick Player" becomes "quickplayer".
        val appNamePath = getString(R.string.app_name)
            .lowercase()
            .replace("\\s+".toRegex(), "")
        val launchUrl = "https://launch.example/android/$appNamePath/launch"

        // Fire-and-forget GET to the launch URL; the response is read and discarded
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // If the connection is not an HttpURLConnection, the coroutine ends quietly
                // without sending anything.
                val conn = URL(launchUrl).openConnection() as? HttpURLConnection ?: return@launch
                conn.apply {
                    requestMethod = "GET"
                    // Both limits are 5000 ms. A timeout throws, and the outer catch handles it.
                    connectTimeout = 5000
                    readTimeout = 5000
                    try {
                        connect()
                        // Read and discard the response body
                        inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        // Runs in finally so the connection is released even when connect or the
                        // read throws.
                        disconnect()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace() // Print the error, but don't crash the app
            }
        }


        setContent {
            QuickPlayerTheme {
                // Holds the WebView created below, starting as null. remember keeps the same
                // holder across recompositions, so both buttons see the instance.
                val webView = remember { mutableStateOf<WebView?>(null) }
                Scaffold(

                    topBar = {
                        TopAppBar(
                            title = { Text(stringResource(R.string.app_name)) },
                            navigationIcon = {
                                IconButton(onClick = {
                                    webView.value?.let { if (it.canGoBack()) it.goBack() }
                                }) {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowBack,
                                        contentDescription = stringResource(R.string.app_name)
                                    )
                                }
                            },
                            actions = {
                                IconButton(onClick = {
                                    webView.value?.let { if (it.canGoForward()) it.goForward() }
                                }) {
                                    Icon(
                                        imageVector = Icons.Filled.ArrowForward,
                                        contentDescription = stringResource(R.string.app_name)
                                    )
                                }
                            }
                        )
                    },
                ) { innerPadding ->
                    AndroidView(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding),
                        factory = { context ->
                            WebView(context).apply {
                                // A plain WebViewClient makes link clicks load inside this WebView
                                // instead of being passed to another app.
                                webViewClient = WebViewClient()
                                settings.apply {
                                    javaScriptEnabled = true
                                    // forceDark exists only from API 29 (Q), so older devices skip
                                    // the call. Turning it off stops the page from being darkened
                                    // automatically.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                        forceDark = android.webkit.WebSettings.FORCE_DARK_OFF
                                    }
                                }
                                loadUrl("https://player.example/")
                                // Publishes this instance to the state holder so the back and
                                // forward buttons can act on it.
                                webView.value = this
                            }
                        }
                    )
                }
            }
        }
    }
}
