package com.dordatro.desktop.ui.components

/** Progress of a [Step] within a step indicator. */
enum class StepState { Done, Current, Ahead }
