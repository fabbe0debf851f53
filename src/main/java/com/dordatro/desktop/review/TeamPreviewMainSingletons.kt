/*
 * Holds the team preview's composables as @JvmField values created once with the object: the join
 * screen and frame, a sidebar, the owner setup frame in its default and confirm states, and the
 * members section. application opens a 1280 by 820 dp window showing membersSection and exits the
 * application when it closes.
 */
package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.app.navigation.TeamSection
import com.dordatro.desktop.features.team.TeamJoinScreen

// Shared composable lambdas of the team preview window.
object TeamPreviewMain {
    @JvmField
    val joinScreen: @Composable () -> Unit =
        @Composable {
            // The empty callback makes the screen's action do nothing in the preview.
            TeamJoinScreen(
                TeamPreview.join,
                {},
            )
        }

    @JvmField
    val joinFrame: @Composable () -> Unit =
        @Composable {
            // Unlike joinScreen, which passes TeamPreview.join, this composes TeamJoinFrame with
            // no arguments.
            TeamJoinFrame()
        }

    @JvmField
    val sidebar: @Composable () -> Unit =
        @Composable {
            PreviewSidebar(state = TeamPreview.shell)
        }

    /**
     * The FrameWindowScope receiver lets this lambda be passed straight to Window as its content.
     */
    @JvmField
    val membersSection: @Composable FrameWindowScope.() -> Unit =
        @Composable {
            TeamSectionFrame(TeamSection.MEMBERS)
        }

    @JvmField
    val application: @Composable ApplicationScope.() -> Unit =
        @Composable {
            // membersSection is declared above, so it is already set when this property
            // initializes; it is read only when this lambda runs.
            Window(
                onCloseRequest = this::exitApplication,
                state = rememberWindowState(width = 1280.dp, height = 820.dp),
                title = "Acme \u2014 Team preview (fake data)",
                content = membersSection,
            )
        }

    @JvmField
    val ownerSetupFrame: @Composable () -> Unit =
        @Composable {
            TeamOwnerSetupFrame()
        }

    @JvmField
    val ownerSetupConfirmFrame: @Composable () -> Unit =
        @Composable {
            // Unlike ownerSetupFrame, this passes the confirm-step state to show the confirmation
            // view.
            TeamOwnerSetupFrame(
                TeamPreview.ownerSetupConfirm,
            )
        }
}
