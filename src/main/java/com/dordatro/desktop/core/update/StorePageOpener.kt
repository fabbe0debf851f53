package com.dordatro.desktop.core.update

/** Opens this app's Microsoft Store page. */
fun interface StorePageOpener {
    /**
     * Single abstract method, so a lambda can serve as the opener.
     */
    fun open()
}
