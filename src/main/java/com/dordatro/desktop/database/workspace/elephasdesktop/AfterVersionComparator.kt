package com.dordatro.desktop.database.workspace.elephasdesktop

import app.cash.sqldelight.db.AfterVersion

import kotlin.comparisons.compareValues

// Orders migration callbacks by the schema version they run after.
class AfterVersionComparator : Comparator<AfterVersion> {
  /**
   * Equal afterVersion values compare as 0, so their order depends on the sort used.
   */
  override fun compare(a: AfterVersion, b: AfterVersion) = compareValues(a.afterVersion, b.afterVersion)
}
