package com.dordatro.desktop.core.update

/** Exits the running application. */
fun interface AppExit {
    /**
     * Single abstract method, so a lambda can supply the exit behaviour.
     */
    fun exit()
}
