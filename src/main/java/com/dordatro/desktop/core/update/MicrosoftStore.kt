package com.dordatro.desktop.core.update

/** This app's Microsoft Store identity. */
object MicrosoftStore {
    /**
     * Both Store links below embed this value at compile time.
     */
    const val PRODUCT_ID: String = "YOUR_STORE_PRODUCT_ID"

    /** Opens the Store app straight on the listing. */
    const val STORE_URI: String = "ms-windows-store://pdp/?productid=$PRODUCT_ID"

    /** The listing as a plain URL. */
    const val WEB_URL: String = "https://apps.microsoft.com/detail/$PRODUCT_ID"
}
