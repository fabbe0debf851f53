package com.dordatro.desktop.core.assets

class AssetGroup(
    val id: String,
    val purpose: AssetPurpose,
    val platform: AssetPlatform,
    val directory: String,
    val revision: String,
    val files: List<AssetFile>,
    val required: Boolean = true,
    /** URL prefixes the files can also be fetched from. */
    val upstreamPrefixes: List<String> = emptyList(),
) {
    /**
     * Total of all file sizes, summed on each read; the PII group totals 151,126,561.
     */
    val bytes: Long
        get() = files.sumOf { it.bytes }
}
