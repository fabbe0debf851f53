/*
 * An IllegalStateException subtype that carries only a message and can be caught apart from the
 * conflict variant.
 */
package com.dordatro.desktop.core.data.team

class TeamLifecycleStoreIntegrityException(message: String) : IllegalStateException(message)
