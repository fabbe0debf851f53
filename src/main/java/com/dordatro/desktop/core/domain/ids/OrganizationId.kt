package com.dordatro.desktop.core.domain.ids

/** An organization identifier. */
@JvmInline
value class OrganizationId(val value: String)
