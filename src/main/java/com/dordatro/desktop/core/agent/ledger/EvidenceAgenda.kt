package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.ResolvedCurrentRequest

/**
 * The run's typed verification agenda: requested entities, dimensions,
 * counts, and plan sub-parts, seeded from the resolved current request.
 * Capacity is [maxObligations] minus the slots held back for the sentinel.
 */
class EvidenceAgenda(
    private val ids: RunIds,
    maxObligations: Int,
) {
    /**
     * One slot is held back for the sentinel, so maxObligations 10 leaves 9 usable slots and
     * maxObligations 0 fails the init check.
     */
    private val capacity = maxObligations - SENTINEL_SLOTS
    private val obligations = LinkedHashMap<String, Obligation>() // monotone on (kind, subject, dimension)

    init {
        require(capacity >= 0) { "maxVerificationObligations must leave room for the sentinel" }
    }

    /** Seed from the resolved current request. */
    @Synchronized
    fun seed(request: ResolvedCurrentRequest): List<AgendaAdd> {
        val c = request.constraints
        val added = mutableListOf<AgendaAdd>()
        // Entities without dimensions become plain entity obligations, and dimensions without
        // entities add nothing. Two entities and three dimensions give six matrix cells.
        if (c.entities.isNotEmpty() && c.dimensions.isNotEmpty()) {
            for (entity in c.entities) {
                for (dimension in c.dimensions) {
                    added += add(ObligationKind.MATRIX_CELL, entity, dimension)
                }
            }
        } else {
            c.entities.forEach { added += add(ObligationKind.REQUESTED_ENTITY, it) }
        }
        // The count is stored as its decimal text in the subject, so seeding the same count again
        // matches the existing obligation.
        c.count?.let { added += add(ObligationKind.COUNT_CONSTRAINT, it.toString()) }
        request.plan?.requestedParts.orEmpty().forEach {
            added += add(ObligationKind.REQUESTED_PART, it)
        }
        return added
    }

    /**
     * Insert an obligation, monotone on `(kind, subject, dimension)`.
     * Once capacity is reached, further additions are only counted in [overflowed].
     */
    @Synchronized
    fun add(
        kind: ObligationKind,
        subject: String,
        dimension: String? = null,
        conditional: Boolean = false,
    ): AgendaAdd {
        check(!frozen) { "the agenda is frozen for verification" }
        // A duplicate returns the existing obligation before the capacity check, so repeats never
        // count as overflow even when the agenda is full.
        obligations.values
            .find { it.kind == kind && it.subject == subject && it.dimension == dimension }
            ?.let { return AgendaAdd.Added(it) }
        // Past capacity nothing is stored; callers see Overflow and only the counter records the
        // loss.
        if (obligations.size >= capacity) {
            overflowed += 1
            return AgendaAdd.Overflow
        }
        val obligation = Obligation(
            id = ids.next(RunIds.Kind.OBLIGATION),
            kind = kind,
            subject = subject,
            dimension = dimension,
            conditional = conditional,
        )
        obligations[obligation.id] = obligation
        return AgendaAdd.Added(obligation)
    }

    @Synchronized
    fun dispose(
        id: String,
        disposition: Disposition,
        supports: List<String> = emptyList(),
        reason: String? = null,
    ): Boolean {
        check(!frozen) { "the agenda is frozen for verification" }
        // An unknown id returns false. A disposed obligation can be disposed again, and the new
        // outcome replaces the old one.
        val current = obligations[id] ?: return false
        val allowed = when (disposition) {
            Disposition.PENDING -> false
            Disposition.REPRESENTED -> supports.isNotEmpty() // grounded or it does not happen
            else -> reason.isNullOrBlank().not() // negative-class reasons are mandatory
        }
        if (!allowed) return false
        // Copies supports so later changes to the caller's list do not reach the ledger.
        obligations[id] = current.copy(
            disposition = disposition,
            supports = supports.toList(),
            reason = reason,
        )
        return true
    }

    @get:Synchronized
    val all: List<Obligation> get() = obligations.values.toList()

    @get:Synchronized
    val pending: List<Obligation> get() = obligations.values.filter { it.disposition == Disposition.PENDING }

    /** Freeze before verification: no mutation is possible afterwards. */
    var frozen: Boolean = false
        private set
    var overflowed: Int = 0
        private set

    /**
     * Freezing is one-way: no method clears the flag.
     */
    @Synchronized
    fun freeze() {
        frozen = true
    }

    companion object {
        /** Internal capacity held back for the sentinel obligation. */
        const val SENTINEL_SLOTS = 1
    }
}
