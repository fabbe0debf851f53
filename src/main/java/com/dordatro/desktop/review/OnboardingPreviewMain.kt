/*
 * Draws each named state from OnboardingPreview offscreen at a fixed size and saves it as a PNG,
 * writing all light captures before any dark ones.
 */
package com.dordatro.desktop.review

import androidx.compose.ui.renderComposeScene
import androidx.compose.ui.unit.Density
import com.dordatro.desktop.features.firstrun.onboarding.OnboardingHost
import com.dordatro.desktop.ui.design.Appearance
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroTheme
import java.io.File
import org.jetbrains.skia.EncodedImageFormat

/**
 * Renders every onboarding preview state headlessly, in light and dark appearance, as PNGs
 * into the directory named by the `dordatro.review.out` system property.
 */
fun main() {
  // Stops before rendering anything when the property is unset.
  val outDir = File(requireNotNull(System.getProperty("dordatro.review.out")) { "set dordatro.review.out" })
  outDir.mkdirs()

  for (appearance in listOf(Appearance.Light, Appearance.Dark)) {
    for ((name, state) in OnboardingPreview.states) {
      // Density(1f) makes one dp equal one pixel, so each image is exactly 1280 by 800.
      val image = renderComposeScene(OnboardingPreview.WIDTH, OnboardingPreview.HEIGHT, Density(1f)) {
        DordatroTheme(appearance, DordatroAccent.default) {
          OnboardingHost(state = state, onAction = {})
        }
      }

      val png = requireNotNull(image.encodeToData(EncodedImageFormat.PNG)) { "Skia declined to encode $name" }
      // For example, onboarding-add-folder-dark.png; writeBytes overwrites any file with the same
      // name.
      val file = File(outDir, "onboarding-$name-${appearance.name.lowercase()}.png")
      file.writeBytes(png.bytes)
      println("wrote ${file.absolutePath}")
    }
  }
}
