/*
 * Pairs a help topic with the relevance score it got for a query.
 */
package com.dordatro.desktop.core.product

data class HelpHit(val topic: HelpTopic, val score: Double)
