/*
 * An IllegalStateException subtype that carries only a message and can be caught apart from the
 * integrity variant.
 */
package com.dordatro.desktop.core.data.team

class TeamLifecycleStoreConflictException(message: String) : IllegalStateException(message)
