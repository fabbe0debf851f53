package com.dordatro.desktop.core.agent.ledger

/**
 * Labels the run has kept in full and labels it has sent only partially.
 * [kept] grows through [note], which also sets a flag that [takeNoted] reads
 * and clears. [lightNow] holds labels that went light and have not since been
 * [delivered].
 */
class ProgressNotes {
    /**
     * Insertion order is kept, so kept lists labels in first-kept order; repeated labels are
     * stored once.
     */
    private val keptLabels = LinkedHashSet<String>()
    private var noted = false
    private val lightLabels = HashSet<String>()

    /** Labels the run has kept in full. */
    val kept: Set<String> get() = keptLabels

    /** True when [label] has been kept. */
    fun isKept(label: String): Boolean = label in keptLabels

    /** True when [label] went only in a partial form and is not yet delivered. */
    fun isLight(label: String): Boolean = label in lightLabels

    /** Labels sent partially and not yet delivered; [delivered] removes them. */
    val lightNow: Set<String> get() = lightLabels

    /** Records [labels] as kept and flags the note. */
    fun note(labels: Collection<String>) {
        keptLabels.addAll(labels)
        // Set even when labels is empty, so takeNoted reports every call.
        noted = true
    }

    /** True when a note landed since the last call; clears the flag. */
    fun takeNoted(): Boolean {
        // Read-and-clear: a second call with no note in between returns false.
        val was = noted
        noted = false
        return was
    }

    /** Records [labels] as sent only partially. */
    fun wentLight(labels: Collection<String>) {
        // Independent of keptLabels, so a label can be both kept and light.
        lightLabels.addAll(labels)
    }

    /** Removes [labels] from the partially sent set. */
    fun delivered(labels: Collection<String>) {
        // Labels that were never sent light are ignored.
        lightLabels.removeAll(labels.toSet())
    }
}
