package com.dordatro.desktop.features.documents

/** State of the web-page URL form: the entered URL, whether a fetch is running, and the last error code. */
data class WebPageForm(
    val url: String = "",
    val fetching: Boolean = false,
    val errorCode: String? = null,
)
