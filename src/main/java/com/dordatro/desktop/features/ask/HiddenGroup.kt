package com.dordatro.desktop.features.ask

/** A group heading in the hidden-details panel. */
enum class HiddenGroup { PEOPLE, CONTACT, PLACES, DATES, NUMBERS }
