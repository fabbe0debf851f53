/*
 * Starts a Compose desktop application and runs ComponentGalleryApp inside it, passing it the
 * ApplicationScope.
 */
package com.dordatro.desktop.ui.gallery

import androidx.compose.ui.window.application

fun main() = application { ComponentGalleryApp(this) }
