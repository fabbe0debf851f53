/*
 * Lets Kotlin grouping operations such as eachCount gather ingested files by display name, so
 * files sharing a name land in one group.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import kotlin.collections.Grouping

/** A [Grouping] over the ingested files by [OnboardingFile.displayName]. */
internal class BeginFileGrouping(
    private val source: Iterable<OnboardingFile>,
) : Grouping<OnboardingFile, String> {
    override fun sourceIterator(): Iterator<OnboardingFile> = source.iterator()

    /**
     * Keys compare exactly, so names differing only in letter case form separate groups.
     */
    override fun keyOf(element: OnboardingFile): String = element.displayName
}
