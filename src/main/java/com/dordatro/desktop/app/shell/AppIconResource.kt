package com.dordatro.desktop.app.shell

/** Anchor for ClassLoader resolution of the bundled icon. */
internal object AppIconResource
