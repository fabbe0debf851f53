package com.dordatro.desktop.features.ask

/** A step of progress. */
enum class ProgressStep { INSPECT, READ, SUMMARISE, CHECK }
