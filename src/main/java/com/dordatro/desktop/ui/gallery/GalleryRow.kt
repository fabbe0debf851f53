package com.dordatro.desktop.ui.gallery

// One row of the gallery listing.
internal data class GalleryRow(val name: String, val type: String, val size: String, val status: String)
