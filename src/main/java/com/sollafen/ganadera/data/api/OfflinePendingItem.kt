/*
 * One queued offline operation: a random id and a creation time, plus nullable payload fields for
 * the V1 and V2 request types.
 */
package com.sollafen.ganadera.data.api

import java.util.UUID

data class OfflinePendingItem(
    val id: String = UUID.randomUUID().toString(),
    val tipo: String,
    val timestamp: Long = System.currentTimeMillis(),
    // Payloads de V1
    val moverLoteReq: MoverLoteRequest? = null,
    val lluviaReq: RegistrarLluviaRequest? = null,
    val editarLluviaReq: EditarLluviaRequest? = null,
    // Payloads de V2
    val movV2Req: MovimientoRequestV2? = null,
    val pesajeV2Req: PesajeRequestV2? = null,
    val lluviaV2Req: LluviaRequestV2? = null,
    val eventoV2Req: EventoRequestV2? = null
)
