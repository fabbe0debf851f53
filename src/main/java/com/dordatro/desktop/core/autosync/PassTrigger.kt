package com.dordatro.desktop.core.autosync

/**
 * What kicked off a pass.
 */
enum class PassTrigger { LAUNCH, INTERVAL, MANUAL, LINK }
