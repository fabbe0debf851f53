/*
 * Lets Grouping operations such as eachCount bucket onboarding files by type label.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import kotlin.collections.Grouping

/**
 * Groups onboarding files by their type label.
 */
class OnboardingFileTypeGrouping(
    private val source: Iterable<OnboardingFile>
) : Grouping<OnboardingFile, String> {
    /**
     * Every grouping operation iterates the source again.
     */
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: OnboardingFile) = element.typeLabel
}
