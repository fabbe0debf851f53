package com.dordatro.desktop.core.pii

/** Raised when the PII model payload cannot be loaded; see [PiiModelError]. */
class PiiModelException(val error: PiiModelError, cause: Throwable? = null) :
    Exception("pii model ${error.name.lowercase()}", cause)
