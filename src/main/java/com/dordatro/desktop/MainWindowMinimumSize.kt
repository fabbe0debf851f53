/*
 * Applies the minimum window size from DordatroSizes to the AWT frame behind a FrameWindowScope.
 */
package com.dordatro.desktop

import androidx.compose.ui.window.FrameWindowScope

import com.dordatro.desktop.ui.design.DordatroSizes

import java.awt.Dimension

/** Sets the window's AWT minimum size from [DordatroSizes]. */
internal class MainWindowMinimumSize(
    private val windowScope: FrameWindowScope,
) {
    suspend operator fun invoke() {
        // toInt truncates any fractional part of each size value, so 799.6 would become 799.
        windowScope.window.minimumSize = Dimension(
            DordatroSizes.minWindowWidth.value.toInt(),
            DordatroSizes.minWindowHeight.value.toInt(),
        )
    }
}
