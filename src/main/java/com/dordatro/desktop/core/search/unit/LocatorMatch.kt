/*
 * Holds an addressable unit together with a source locator as one data value.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.SourceLocator

data class LocatorMatch(
    val unit: AddressableUnit,
    val locator: SourceLocator,
)
