/*
 * Holds per-token weights and a row mapping into int8 or float vector data; Model2Vec reads int8
 * when present, else f32.
 */
package com.dordatro.desktop.core.embedding

class EmbeddingTable(
    val dimensions: Int,
    val vocabularySize: Int,
    val int8: ByteArray?,
    val f32: FloatArray?,
    val weights: FloatArray,
    val mapping: IntArray,
)
