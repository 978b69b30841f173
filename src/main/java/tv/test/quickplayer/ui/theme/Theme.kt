/*
 * Wraps composable content in the default Material 3 theme.
 */
package tv.test.quickplayer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun QuickPlayerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
