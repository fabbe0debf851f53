/*
 * Enumerates why a save can fail, with OTHER covering any cause the named cases do not.
 */
package com.dordatro.desktop.core.export

enum class SaveFailure { CANNOT_REPLACE, CANNOT_WRITE_THERE, DISK_FULL, OTHER }
