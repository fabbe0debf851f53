package com.dordatro.desktop.core.domain.knowledge

/** Which family of detector produced a span. */
enum class PiiDetectorKind { DICTIONARY, REGEX, MODEL }
