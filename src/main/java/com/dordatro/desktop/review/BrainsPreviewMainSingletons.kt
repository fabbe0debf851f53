/*
 * Holds composable lambdas for previewing the brains screens on fake data. One opens the window;
 * the others compose a single frame in the default or dark appearance, on a chosen tab, empty, or
 * as the directory and detail screens. Each value is created once, when the object initializes,
 * and every caller shares it.
 */
package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.dordatro.desktop.features.brains.BrainDetailScreen
import com.dordatro.desktop.features.brains.BrainDirectoryScreen
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.design.Appearance

@Suppress("ktlint:standard:function-naming")
public object BrainsPreviewMainSingletons {
  /**
   * The close callback is remembered per application scope so recomposition keeps the same
   * exitApplication reference. Window content reads windowContent only when the window
   * composes, so it works even though that property is declared further down.
   */
  internal val lambda1244117160: @Composable ApplicationScope.() -> Unit = {
    val onCloseRequest = remember(this) { this::exitApplication }
    val state = rememberWindowState(width = 1238.dp, height = 824.dp)
    Window(onCloseRequest, state, title = "Tuskfield — Brains preview (fake data)",
        content = windowContent)
  }

  internal val sidebar: @Composable () -> Unit = {
    PreviewSidebar(BrainsPreview.shell)
  }

  /**
   * Page tab 1 in the dark appearance; lambdaNeg597769968 below shows tab 1 in the default
   * appearance.
   */
  internal val lambdaNeg2082825519: @Composable () -> Unit = {
    BrainPageFrame(Appearance.Dark, 1)
  }

  /**
   * Tab 0 in the default appearance; lambda887285583 is the dark version.
   */
  internal val lambdaNeg1922626162: @Composable () -> Unit = {
    BrainPageFrame(tab = 0)
  }

  internal val lambda887285583: @Composable () -> Unit = {
    BrainPageFrame(Appearance.Dark, 0)
  }

  /**
   * Files frame in the default appearance; lambda2051942420 is its dark version, and windowContent
   * composes the same default frame.
   */
  internal val lambdaNeg757969325: @Composable () -> Unit = {
    BrainFilesFrame()
  }

  internal val lambda2051942420: @Composable () -> Unit = {
    BrainFilesFrame(Appearance.Dark)
  }

  /**
   * Directory frame in the default appearance; lambdaNeg437570611 is the dark version.
   */
  internal val lambda278485334: @Composable () -> Unit = {
    BrainsDirectoryFrame()
  }

  /**
   * The empty lambda fills the screen's callback with a no-op, and now is pinned to
   * BrainsPreview.AT instead of the clock.
   */
  internal val lambdaNeg633514473: @Composable () -> Unit = {
    BrainDirectoryScreen(
      BrainsPreview.directory,
      {},
      BrainsPreview.lastQuestions,
      now = BrainsPreview.AT
    )
  }

  /**
   * first() throws NoSuchElementException if the preview directory has no brains, so the detail
   * preview needs at least one.
   */
  internal val lambda771299842: @Composable () -> Unit = {
    val brainId = BrainsPreview.directory.brains.first().id
    BrainDetailScreen(brainId, BrainsPreview.directory.brains,
        ContentState.Loaded, BrainsPreview.files,
        {}, {}, {}, initialTab = 1)
  }

  internal val lambdaNeg437570611: @Composable () -> Unit = {
    BrainsDirectoryFrame(Appearance.Dark)
  }

  internal val lambda727086226: @Composable () -> Unit = {
    BrainPageFrame(empty = true)
  }

  internal val lambdaNeg597769968: @Composable () -> Unit = {
    BrainPageFrame(tab = 1)
  }

  /**
   * This is the main window's content, so the window opens on the files frame in its default
   * appearance.
   */
  internal val windowContent: @Composable FrameWindowScope.() -> Unit = {
    BrainFilesFrame()
  }
}
