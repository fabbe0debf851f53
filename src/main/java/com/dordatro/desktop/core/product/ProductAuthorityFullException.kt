/*
 * Signals that a ProductAuthority refused a new id at its maxItems limit.
 */
package com.dordatro.desktop.core.product

public class ProductAuthorityFullException(
    public val maxItems: Int,
) : IllegalStateException("product authority full ($maxItems)")
