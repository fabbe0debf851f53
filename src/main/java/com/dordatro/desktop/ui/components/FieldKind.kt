package com.dordatro.desktop.ui.components

/** Which affordance a field grows — chosen by what the value *is*. */
enum class FieldKind { Text, Uri, Secret }
