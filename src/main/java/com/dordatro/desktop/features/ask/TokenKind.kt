package com.dordatro.desktop.features.ask

/** Visual class of an activity token. */
enum class TokenKind { SEARCH, INSPECT, READ, PLAN, SUMMARISE, CHECK, OTHER }
