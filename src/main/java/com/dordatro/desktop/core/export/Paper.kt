package com.dordatro.desktop.core.export

/** Printed page size. */
enum class Paper { A4, LETTER }
