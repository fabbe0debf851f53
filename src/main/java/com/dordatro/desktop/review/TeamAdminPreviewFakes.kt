/*
 * Holds two file-private constants, visible only within this file.
 */
package com.dordatro.desktop.review

private const val PREVIEW_INVITATION_TTL_DAYS = 7L

private const val PREVIEW_ID_SUFFIX = 12
