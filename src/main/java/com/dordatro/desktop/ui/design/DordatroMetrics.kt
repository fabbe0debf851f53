package com.dordatro.desktop.ui.design

/** The app's sizes under the name the screens use; the one scale is [DordatroSizes]. */
typealias DordatroMetrics = DordatroSizes
