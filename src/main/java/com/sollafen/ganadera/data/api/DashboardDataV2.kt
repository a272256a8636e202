/*
 * Models the dashboard response, binding each field to its JSON key through SerializedName.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Gson can build it through the no-argument constructor and a
 * missing key keeps its empty or null default.
 */
data class DashboardDataV2(
    @SerializedName("config") val config: Map<String, Any> = emptyMap(),
    @SerializedName("potreros") val potreros: List<PotreroV2> = emptyList(),
    @SerializedName("lotes") val lotes: List<LoteV2> = emptyList(),
    @SerializedName("kpis") val kpis: KpisV2? = null,
    @SerializedName("recomendaciones") val recomendaciones: List<RecomendacionV2> = emptyList(),
    @SerializedName("clima") val clima: ClimaInfo? = null,
    @SerializedName("movimientos") val movimientos: List<MovimientoHistorialItemV2> = emptyList(),
    @SerializedName("balanceRodeo") val balanceRodeo: BalanceRodeoV2? = null,
    @SerializedName("timestamp") val timestamp: String = ""
)
