package com.dordatro.desktop.core.domain.knowledge

/**
 * Source classification.
 */
enum class SourceType { FILE, FOLDER, WEB, EMAIL, NOTE, TRANSCRIPT }
