/*
 * Holds herd and paddock indicators that Gson decodes from JSON, with each property bound to its
 * JSON key by @SerializedName.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin generates a no-argument constructor and missing keys
 * keep zero; nothing here checks that occupied plus resting paddocks equals the total.
 */
data class KpisV2(
    @SerializedName("cabezasTotales")      val cabezasTotales:      Int     = 0,
    @SerializedName("uaTotales")           val uaTotales:           Double  = 0.0,
    @SerializedName("cargaGlobalUaHa")     val cargaGlobalUaHa:     Double  = 0.0,
    @SerializedName("gdpPromedioKgDia")    val gdpPromedioKgDia:    Double  = 0.0,
    @SerializedName("produccionCarneKgDia") val produccionCarneKgDia: Double = 0.0,
    @SerializedName("produccionMensualKgHa") val produccionMensualKgHa: Double = 0.0,
    @SerializedName("lluviaUltimos30dMm")  val lluviaUltimos30dMm:  Double  = 0.0,
    @SerializedName("potrerosTotal")       val potrerosTotal:       Int     = 0,
    @SerializedName("potrerosOcupados")    val potrerosOcupados:    Int     = 0,
    @SerializedName("potrerosDescanso")    val potrerosDescanso:    Int     = 0,
)
