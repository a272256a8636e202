/*
 * Summary of one lot movement, mapped to JSON keys by Gson.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and Gson keeps
 * these defaults for keys missing from the JSON.
 */
data class MovimientoResumen(
    @SerializedName("fecha") val fecha: String = "",
    @SerializedName("lote") val lote: String = "",
    @SerializedName("antes") val antes: Int = 0,
    @SerializedName("nuevo") val nuevo: Int = 0,
    @SerializedName("motivo") val motivo: String = "",
    val sinc: Boolean = true
)
