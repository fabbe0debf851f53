package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.agent.AgentErrorCode
import com.dordatro.desktop.core.agent.AgentLimitException
import com.dordatro.desktop.core.agent.RunBound
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.HashMap
import java.util.LinkedHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Bounded authority ledger. Every mint charges the run byte meter; the item
 * cap is separate (`maxItems`). Admission validates kind, epoch, manifest
 * and source revisions before an id can back an action — unknown, cross-run
 * and stale ids are rejected, never tolerated.
 */
class RunAuthorityLedger(
    private val ids: RunIds,
    private val maxItems: Int,
    private val meter: ByteMeter,
    /** Resolves a document reference for derivation input integrity checks. */
    private val inputExists: (String) -> Boolean = { false },
) {
    private val items = LinkedHashMap<String, RunAuthorityItem>()

    /** Derivation inputs retained to verify claimed values. */
    private val derivations = HashMap<String, Pair<DerivationOp, List<BigDecimal>>>()

    val size: Int
        // Both accessors return views taken under the lock. all is a copy in mint order.
        @Synchronized get() = items.size

    val all: List<RunAuthorityItem>
        @Synchronized get() = items.values.toList()

    /** Mint an item and charge its full retained footprint to the run meter. */
    @Synchronized
    fun mint(
        kind: RunAuthorityKind,
        payload: JsonObject,
        modelView: String,
        createdBy: String,
        dependencies: AuthorityDependencies,
    ): RunAuthorityItem {
        // Checked before charging, so a mint refused for the item cap leaves the meter untouched.
        if (items.size >= maxItems) {
            throw AgentLimitException(
                AgentErrorCode.AGENT_RUN_STATE_LIMIT, RunBound.RUN_STATE_BYTES,
            )
        }
        // Charged before the id is drawn and the item stored, so a refused charge consumes no id
        // and stores nothing. A 100-byte payload, a 40-byte model view and two source revisions
        // cost 100 + 40 + 192 + 2 * 96 = 524 bytes.
        meter.charge(
            payload.toString().encodeToByteArray().size +
                modelView.encodeToByteArray().size +
                ITEM_OVERHEAD_BYTES +
                dependencies.sourceRevisions.size * DEPENDENCY_OVERHEAD_BYTES.toLong(),
        ).orThrow()
        val item = RunAuthorityItem(
            id = ids.next(RunIds.Kind.RUN_AUTHORITY),
            kind = kind,
            payload = payload,
            modelView = modelView,
            createdBy = createdBy,
            dependencies = dependencies,
        )
        items[item.id] = item
        return item
    }

    @Synchronized
    fun item(id: String): RunAuthorityItem? = items[id]

    /**
     * Admission check. Ids not held by this ledger are rejected as
     * [AuthorityRejection.UNKNOWN] when they carry this run's token, and as
     * [AuthorityRejection.CROSS_RUN] otherwise.
     */
    @Synchronized
    fun check(
        id: String,
        state: AuthorityState,
        expectedKind: RunAuthorityKind? = null,
    ): AuthorityCheck {
        // Ids this ledger never held are classed by their run token alone.
        val item = items[id]
            ?: return if (ids.belongs(id, RunIds.Kind.RUN_AUTHORITY)) {
                AuthorityCheck.Rejected(id, AuthorityRejection.UNKNOWN)
            } else {
                AuthorityCheck.Rejected(id, AuthorityRejection.CROSS_RUN)
            }
        val deps = item.dependencies
        // The first failing rule wins, in this order: kind, epoch, manifest, revisions.
        val rejection = when {
            expectedKind != null && item.kind != expectedKind ->
                AuthorityRejection.WRONG_KIND
            deps.epoch != state.epoch -> AuthorityRejection.STALE_EPOCH
            deps.manifestHash != state.manifestHash -> AuthorityRejection.OUT_OF_SCOPE
            // A document missing from the current state also counts as a changed revision, because
            // the lookup yields null.
            deps.sourceRevisions.any { (docId, rev) ->
                state.revisions[docId] != rev
            } -> AuthorityRejection.REVISION_CHANGED
            else -> null
        }
        return if (rejection == null) AuthorityCheck.Valid(item)
        else AuthorityCheck.Rejected(id, rejection)
    }

    /**
     * Merged source-revision dependencies of the given evidence ids, for
     * propagation onto any authority that consumes them. Unknown ids are
     * ignored here.
     */
    @Synchronized
    fun dependenciesOf(ids: Collection<String>): Map<DocumentVersionId, String> =
        ids.mapNotNull { items[it] }
            .flatMap { it.dependencies.sourceRevisions.entries }
            .associate { it.key to it.value }

    /**
     * Mint a deterministic derivation: inputs must exist (resolvable
     * document reference or a ledger id), arity must match, division by
     * zero fails closed, and no item exists on failure.
     */
    @Synchronized
    fun derive(
        op: DerivationOp,
        inputs: List<DerivationInput>,
        dependencies: AuthorityDependencies,
    ): DerivationResult {
        // compute reads v[0] and v[1] directly, relying on this check to reject short input lists.
        if (inputs.size !in op.arity) {
            return DerivationResult.Rejected(DerivationRejection.ARITY)
        }
        // An input is known if the resolver accepts it or it is an item of this ledger. With the
        // default resolver, only ledger ids pass.
        val unknown = inputs.firstOrNull { !inputExists(it.reference) && items[it.reference] == null }
        if (unknown != null) {
            return DerivationResult.Rejected(DerivationRejection.UNKNOWN_INPUT)
        }
        val values = inputs.map { it.value }
        // Computed before minting, so a zero divisor leaves no item and no meter charge.
        val result = compute(op, values)
            ?: return DerivationResult.Rejected(DerivationRejection.DIVISION_BY_ZERO)
        val payload = buildJsonObject {
            put("version", DERIVATION_VERSION)
            put("op", op.name)
            putJsonArray("inputs") {
                inputs.forEach { input ->
                    add(buildJsonObject {
                        put("ref", input.reference)
                        // Plain strings avoid exponent forms, so the value is written as "1000"
                        // rather than "1E+3".
                        put("value", input.value.toPlainString())
                    })
                }
            }
            put("result", result.toPlainString())
        }
        // For example "SUM(a=2, b=3) = 5".
        val modelView = "${op.name}(${inputs.joinToString(", ") { "${it.reference}=${it.value.toPlainString()}" }}) = ${result.toPlainString()}"
        // mint may throw on the item or byte limits. The retained inputs are recorded only after
        // it succeeds.
        val item = mint(
            kind = RunAuthorityKind.DETERMINISTIC_DERIVATION,
            payload = payload,
            modelView = modelView,
            createdBy = "engine.derivation.v1",
            dependencies = dependencies.copy(inputs = inputs.map { it.reference }),
        )
        derivations[item.id] = op to values
        return DerivationResult.Minted(item, result)
    }

    /**
     * Verify a claimed value against a deterministic derivation: recompute
     * the declared op from the retained inputs and compare at the shared
     * 2dp scale. False when the id is not a derivation of this ledger or
     * the recomputation fails.
     */
    @Synchronized
    fun verifyDerivation(id: String, claimed: BigDecimal): Boolean {
        // Items that are not derivations, and unknown ids, have no retained inputs and fail here.
        val (op, values) = derivations[id] ?: return false
        val recomputed = compute(op, values) ?: return false
        // Round both sides before comparing so 1234.5678 matches a claimed 1234.57.
        return recomputed.setScale(DISPLAY_SCALE, RoundingMode.HALF_UP)
            .compareTo(claimed.setScale(DISPLAY_SCALE, RoundingMode.HALF_UP)) == 0
    }

    private fun compute(op: DerivationOp, v: List<BigDecimal>): BigDecimal? {
        val result = when (op) {
            DerivationOp.SUM -> v.fold(BigDecimal.ZERO) { acc, x -> acc.add(x) }
            DerivationOp.DIFFERENCE -> v[0].subtract(v[1])
            DerivationOp.PRODUCT -> v.fold(BigDecimal.ONE) { acc, x -> acc.multiply(x, CONTEXT) }
            DerivationOp.RATIO -> divide(v[0], v[1])
            DerivationOp.PERCENT_OF -> divide(v[0], v[1])?.multiply(HUNDRED, CONTEXT)
            // Change from v[0] to v[1]. 80 to 100 gives 25, and a zero base yields null.
            DerivationOp.PERCENT_CHANGE -> {
                val base = v[0]
                divide(v[1].subtract(base), base)?.multiply(HUNDRED, CONTEXT)
            }
            // Counts the inputs and ignores their values.
            DerivationOp.COUNT -> BigDecimal(v.size)
        }
        // Rounds to 16 significant digits (HALF_EVEN), then drops trailing zeros, so 1.50 + 2.50
        // gives 4 and 1 / 4 gives 0.25.
        return result?.round(CONTEXT)?.stripTrailingZeros()
    }

    /** Null when the divisor is zero. */
    private fun divide(a: BigDecimal, b: BigDecimal): BigDecimal? =
        if (b.signum() == 0) null else a.divide(b, CONTEXT)

    companion object {
        const val DERIVATION_VERSION = 1
        const val ITEM_OVERHEAD_BYTES = 192
        const val DEPENDENCY_OVERHEAD_BYTES = 96
        /** Money scale at which recomputed and claimed values are compared. */
        private const val DISPLAY_SCALE = 2
        private val CONTEXT = MathContext.DECIMAL64
        private val HUNDRED = BigDecimal(100)
    }
}
