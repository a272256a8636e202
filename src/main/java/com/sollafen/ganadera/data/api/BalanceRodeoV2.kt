/*
 * Holds three monthly counts, each of which defaults to zero when absent from the JSON.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class BalanceRodeoV2(
    @SerializedName("nacimientosMes") val nacimientosMes: Int = 0,
    @SerializedName("mortandadMes") val mortandadMes: Int = 0,
    @SerializedName("faltantesMes") val faltantesMes: Int = 0
)
