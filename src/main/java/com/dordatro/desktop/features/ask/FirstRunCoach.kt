package com.dordatro.desktop.features.ask

/** Steps of the first-run coach. */
enum class FirstRunCoach { PointAtCitation, Explained }
