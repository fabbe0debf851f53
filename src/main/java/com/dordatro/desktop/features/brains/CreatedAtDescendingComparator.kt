/*
 * Orders brain items newest first by comparing createdAt with the arguments swapped.
 */
package com.dordatro.desktop.features.brains

import java.util.Comparator

class CreatedAtDescendingComparator : Comparator<BrainListItem> {
    override fun compare(a: BrainListItem, b: BrainListItem) = compareValues(b.createdAt, a.createdAt)
}
