/*
 * Holds one scored help passage: its title, link, text and relevance score.
 */
package com.dordatro.desktop.core.product

data class HelpDocsChunk(val title: String, val url: String, val text: String, val score: Double)
