package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Lote del modelo v2.
 * Agrupa conteo de cabezas, pesos, GDP y carga instantánea.
 */
data class LoteV2(
    @SerializedName("id")                  val id: String = "",
    @SerializedName("categoria")           val categoria: String = "",
    @SerializedName("cabezas")             val cabezas: Int = 0,
    @SerializedName("pesoInicialKg")       val pesoInicialKg: Double = 0.0,
    @SerializedName("pesoPromedioActual")  val pesoPromedioActual: Double = 0.0,
    @SerializedName("pesoTotalKg")         val pesoTotalKg: Double = 0.0,
    @SerializedName("uaTotales")           val uaTotales: Double = 0.0,
    @SerializedName("fechaUltimoPesaje")   val fechaUltimoPesaje: String = "",
    @SerializedName("gdpActualKgDia")      val gdpActualKgDia: Double = 0.0,
    @SerializedName("potreroActual")       val potreroActual: String = "",
    @SerializedName("cargaInstantaneaUaHa") val cargaInstantaneaUaHa: Double = 0.0,
)
