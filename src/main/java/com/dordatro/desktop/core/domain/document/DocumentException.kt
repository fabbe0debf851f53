package com.dordatro.desktop.core.domain.document

/** Wraps a [DocumentError] whose code is reported in the message. */
class DocumentException(val error: DocumentError, cause: Throwable? = null) :
    Exception("document operation failed: ${error.code}", cause)
