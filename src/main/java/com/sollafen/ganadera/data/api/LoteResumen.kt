package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Resumen de un lote: categoría, cantidad, peso, ubicación y estado.
 */
data class LoteResumen(
    @SerializedName("lote")            val lote: String = "",
    @SerializedName("cat")             val cat: String = "",
    @SerializedName("cant")            val cant: Int = 0,
    @SerializedName("peso")            val peso: Double = 0.0,
    @SerializedName("ubic")            val ubic: String = "",
    @SerializedName("estado")          val estado: String = "",
)
