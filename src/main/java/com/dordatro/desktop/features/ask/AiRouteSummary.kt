package com.dordatro.desktop.features.ask

/** The resolved AI route: whether it runs locally, and its name and model. */
data class AiRouteSummary(val local: Boolean, val name: String?, val model: String?)
