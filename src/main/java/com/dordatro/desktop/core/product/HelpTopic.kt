package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.update.AppVersion
import kotlinx.serialization.Serializable

/** A single help topic as delivered in the help content corpus payload. */
@Serializable
data class HelpTopic(
    val corpusVersion: Int,
    val minAppVersion: String,
    val maxAppVersion: String,
    val locale: String,
    val topicId: String,
    val title: String,
    val body: String,
    val url: String? = null,
) {
    /** True when this topic applies to [version] (inclusive min/max range). An unparseable
     * min or max never matches, so a malformed topic is not shown. */
    fun compatibleWith(version: AppVersion): Boolean {
        val min = AppVersion.parse(minAppVersion) ?: return false
        val max = AppVersion.parse(maxAppVersion) ?: return false
        // A version equal to either bound matches, and a range whose min is above its max matches
        // no version.
        return version.compareTo(min) >= 0 && version.compareTo(max) <= 0
    }
}
