package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Potrero con datos de parcelas, ocupación, descanso y lluvia acumulada.
 *
 * Helper [estaOcupado] para callers que no queren parsear el string de `estado`.
 */
data class PotreroV2(
    @SerializedName("id")                 val id: String = "",
    @SerializedName("nombre")             val nombre: String = "",
    @SerializedName("superficieHa")       val superficieHa: Double = 0.0,
    @SerializedName("pastura")            val pastura: String = "",
    @SerializedName("parcelas")           val parcelas: Int = 1,
    @SerializedName("cicloDias")          val cicloDias: Int = 5,
    @SerializedName("estado")             val estado: String = "En Descanso",
    @SerializedName("loteActual")         val loteActual: String = "",
    @SerializedName("fechaUltimoIngreso") val fechaUltimoIngreso: String = "",
    @SerializedName("fechaUltimaSalida")  val fechaUltimaSalida: String = "",
    @SerializedName("diasOcupacion")      val diasOcupacion: Int = 0,
    @SerializedName("diasDescanso")       val diasDescanso: Int = 0,
    @SerializedName("porcentajeDescanso") val porcentajeDescanso: Int = 0,
    @SerializedName("ultimoRemanente")    val ultimoRemanente: String = "Óptimo (>25 cm)",
    @SerializedName("lluviaAcumMm")       val lluviaAcumMm: Double = 0.0,
) {
    /** true si `estado` contiene "ocup", sin distinguir mayúsculas. */
    val estaOcupado: Boolean get() = estado.contains("ocup", ignoreCase = true)
}
