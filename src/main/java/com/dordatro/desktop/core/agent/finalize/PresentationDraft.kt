package com.dordatro.desktop.core.agent.finalize

import com.dordatro.desktop.core.domain.chat.PresentationBlock

/**
 * Typed presentation output: the rendered blocks and the table text written into them.
 */
class PresentationDraft(
    val blocks: List<PresentationBlock>,
    val written: List<PresentationJoin.TableText>,
)
