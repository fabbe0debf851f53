/*
 * Carries a DatabaseError and an optional cause; the message names the error's class.
 */
package com.dordatro.desktop.core.database

class DatabaseException(val error: DatabaseError, cause: Throwable? = null) : Exception("database failure: ${error::class.simpleName}", cause)
