package com.dordatro.desktop.core.pii

/**
 * Why the PII model payload cannot be loaded: it is missing, or a file fails its pinned digest.
 */
enum class PiiModelError { UNAVAILABLE, CORRUPT }
