package com.dordatro.desktop.features.classicimport

/** A per-brain slice of the preview: the brain's name, its file count and its found count. */
data class ClassicBrainPreview(val name: String, val files: Int, val found: Int)
