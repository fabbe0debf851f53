package com.dordatro.desktop.core.update

/** Store page opener that does nothing. */
object NoStorePage : StorePageOpener {
    /**
     * Lets callers invoke open() without a null check; nothing is opened.
     */
    override fun open() = Unit
}
