package com.dordatro.desktop.core.export

/** Horizontal alignment. */
public enum class DocAlign { START, CENTER, END }
