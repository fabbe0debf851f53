package com.dordatro.desktop.features.ask

/** The progress of one file in the reading list. */
enum class FileProgress { INSPECTING, MAPPED, READING, READ }
