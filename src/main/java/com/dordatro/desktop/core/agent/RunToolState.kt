package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeRunState
import com.dordatro.desktop.core.product.ProductAuthority

/** The per-run state the agent tools share. */
class RunToolState(
    /** This run's knowledge-tool state. */
    val knowledge: KnowledgeRunState,
    /** This run's product authority. */
    val productAuthority: ProductAuthority,
)
