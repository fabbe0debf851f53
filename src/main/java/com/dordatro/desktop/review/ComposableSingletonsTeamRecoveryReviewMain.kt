/*
 * Holds reusable composable lambdas. One builds the review window around a single remembered host,
 * closes that host when the composition is disposed, and exits the application when the window
 * closes. The others only emit fixed text labels.
 */
package com.dordatro.desktop.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window

import com.dordatro.desktop.ui.design.DordatroTheme

object ComposableSingletonsTeamRecoveryReviewMain {
    internal val `lambda$1423606335`: @Composable ApplicationScope.() -> Unit = {
        val host =
            remember {
                // remember keeps one host across recompositions, so the app and the disposal step
                // always use the same instance.
                TeamRecoveryReviewHost()
            }
        // Release the host once the application composition goes away.
        DisposableEffect(Unit) {
            onDispose {
                host.close()
            }
        }
        Window(onCloseRequest = ::exitApplication, title = "Phase 8 Team recovery review") {
            DordatroTheme {
                TeamRecoveryReviewApp(host)
            }
        }
    }

    /**
     * RowScope receivers let these labels fill row-based content slots.
     */
    internal val `lambda$_1454129759`: @Composable RowScope.() -> Unit = { Text("Back to Connection") }

    internal val `lambda$1011097247`: @Composable RowScope.() -> Unit = { Text("Refresh registration") }

    internal val `lambda$_1064219099`: @Composable () -> Unit = { Text("Devices and revocation") }

    internal val `lambda$884575452`: @Composable () -> Unit = { Text("Recovery operations") }

    internal val `lambda$_1318862307`: @Composable () -> Unit = { Text("Normal Brain reconstruction") }
}
