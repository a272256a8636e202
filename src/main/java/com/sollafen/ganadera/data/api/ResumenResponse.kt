/*
 * Gson model of a summary reply; all fields have defaults, so a missing key leaves the KPIs null
 * and each list empty.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class ResumenResponse(
    @SerializedName("kpis") val kpis: KpisData? = null,
    @SerializedName("categorias") val categorias: List<CategoriaResumen> = emptyList(),
    @SerializedName("lotes") val lotes: List<LoteResumen> = emptyList(),
    @SerializedName("movimientos") val movimientos: List<MovimientoResumen> = emptyList(),
    @SerializedName("totalAnimales") val totalAnimales: Int? = null
)
