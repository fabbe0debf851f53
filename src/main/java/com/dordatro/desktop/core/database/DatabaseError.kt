/*
 * Closed set of failure kinds that database setup reports.
 */
package com.dordatro.desktop.core.database

sealed interface DatabaseError {
    data object KeyUnavailable : DatabaseError
    data object OpenFailed : DatabaseError
    data object MigrationFailed : DatabaseError
}
