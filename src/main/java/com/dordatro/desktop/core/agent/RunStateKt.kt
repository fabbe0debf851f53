/*
 * Holds two private top-level constants, compiled into the JVM class this annotation names.
 */
@file:JvmName("RunStateKt")

package com.dordatro.desktop.core.agent

private const val SUPPORT_MAPPING_USES = 8

private const val STRUCTURAL_STAGES = 6
