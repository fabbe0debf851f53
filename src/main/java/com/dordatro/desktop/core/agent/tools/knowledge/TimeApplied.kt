/*
 * Four named outcomes for how time was applied, including DROPPED.
 */
package com.dordatro.desktop.core.agent.tools.knowledge

enum class TimeApplied { IMPORTED_FILTER, DOCUMENT_DATE_PREFERENCE, CONTEXT_ONLY, DROPPED }
