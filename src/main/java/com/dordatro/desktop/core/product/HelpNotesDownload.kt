package com.dordatro.desktop.core.product

/**
 * One download attempt. Success carries the raw envelope bytes; failure carries a reason CODE
 * (one of the [HelpNotesEndpoint] codes).
 */
sealed interface HelpNotesDownload {
    /** The raw envelope bytes. */
    class Received(val envelope: ByteArray) : HelpNotesDownload

    /**
     * As a data class, Failed compares by code; Received holds a ByteArray and compares by
     * identity.
     */
    data class Failed(val code: String) : HelpNotesDownload
}
