package com.dordatro.desktop.review

import com.dordatro.desktop.core.domain.ids.DocumentId

/** `(DocumentId) -> Unit` no-op callback for the Brains preview. */
internal object DocumentIdNoOp : (DocumentId) -> Unit {
    /**
     * Discards the id; the single object instance stays identical across uses.
     */
    override fun invoke(id: DocumentId) {}
}
