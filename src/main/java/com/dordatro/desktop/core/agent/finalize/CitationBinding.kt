package com.dordatro.desktop.core.agent.finalize

/**
 * One emitted citation together with the id of the claim it is bound to, as a value.
 *
 * The citation's index alone does not say which claim a marker belongs to; read [claimId] instead.
 * Duplicates are not collapsed here: there is one entry per emitted citation.
 */
data class CitationBinding(

    /** The emitted citation marker, exactly as the answer carries it. */
    val citation: MdInline.Citation,

    /** The id of the claim this citation is bound to. */
    val claimId: String,
)
