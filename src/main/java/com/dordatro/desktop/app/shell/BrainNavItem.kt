package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.data.document.BrainDocumentCounts
import com.dordatro.desktop.core.domain.ids.BrainId

/** A pinned brain with its document counts (holdings), if known. */
data class BrainNavItem(val id: BrainId, val name: String, val holdings: BrainDocumentCounts? = null)
