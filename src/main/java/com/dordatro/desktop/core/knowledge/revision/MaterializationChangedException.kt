/*
 * Holds the versions whose stamps did not settle; the message gives only their count.
 */
package com.dordatro.desktop.core.knowledge.revision

import com.dordatro.desktop.core.domain.ids.DocumentVersionId

class MaterializationChangedException(val versionIds: Set<DocumentVersionId>) :
    Exception("materialization changed for ${versionIds.size} version(s)")
