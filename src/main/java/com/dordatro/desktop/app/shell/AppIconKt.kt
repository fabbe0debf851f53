@file:JvmName("AppIconKt")

package com.dordatro.desktop.app.shell

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.Taskbar
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.jetbrains.skia.Image

private const val ICON_RESOURCE = "icons/dordatro.png"
private const val PACKAGED_RESOURCES_PROPERTY = "compose.application.resources.dir"

/**
 * Loads the bundled app icon as a painter; when running unpackaged it is also set as the
 * taskbar icon. Returns null when the resource is missing.
 */
fun appIconPainter(): Painter? {
    val bytes = AppIconResource::class.java.classLoader
        ?.getResourceAsStream(ICON_RESOURCE)
        ?.use { it.readBytes() }
        ?: return null

    // Any value of this property, even an empty one, counts as a packaged run, and a packaged run
    // leaves the taskbar icon alone.
    val packaged = System.getProperty(PACKAGED_RESOURCES_PROPERTY) != null
    // Both checks are needed: getTaskbar() throws when there is no taskbar, and setting iconImage
    // throws without ICON_IMAGE support.
    if (!packaged && Taskbar.isTaskbarSupported() &&
        Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)
    ) {
        Taskbar.getTaskbar().iconImage = ImageIO.read(ByteArrayInputStream(bytes))
    }

    // The same bytes are decoded twice, by ImageIO for AWT and by Skia for Compose.
    return BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}
