package com.dordatro.desktop.review

import com.dordatro.desktop.core.domain.ids.BrainId

/** `(BrainId) -> Unit` no-op callback for the Brains preview. */
internal object BrainIdNoOp : (BrainId) -> Unit {
    /**
     * Ignores the id; being an object, every caller shares one instance.
     */
    override fun invoke(id: BrainId) {}
}
