package com.dordatro.desktop.core.network.sync

/**
 * Body of a sync capability request: this client publishes the chat presentation version it
 * reads, which peers check (`chatPresentationVersion >= 1`) before they send presentation labels.
 */
const val CHAT_PRESENTATION_CAPABILITY_BODY: String = """{"chatPresentationVersion":1}"""
