package com.dordatro.desktop.core.domain.knowledge

/**
 * Origin of a source locator.
 */
enum class LocatorOrigin { PARSED, DETECTED, USER }
