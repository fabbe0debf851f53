package com.dordatro.desktop.ui.design

/** The app's icons under the name the screens use; the one set is [DordatroIcon]. */
typealias AppIcons = DordatroIcon
