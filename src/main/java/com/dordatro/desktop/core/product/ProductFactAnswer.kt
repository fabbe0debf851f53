package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.domain.chat.AcceptedPayload

/**
 * A rendered product-fact answer and the authority ids its statements point at.
 */
public data class ProductFactAnswer(
    val payload: AcceptedPayload.Answer,
    val authorityIds: List<String>,
)
