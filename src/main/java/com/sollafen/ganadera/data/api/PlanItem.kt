/*
 * Gson-mapped row of a plan, one per lot, with head count, category, paddock, days, destination,
 * warning and weight.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a no-argument constructor exists and missing JSON keys keep these
 * values instead of null.
 */
data class PlanItem(
    @SerializedName("lote")      val lote: String = "",
    @SerializedName("animales")  val animales: Int = 0,
    @SerializedName("cat")       val cat: String = "",
    @SerializedName("desde")     val desde: String = "",
    @SerializedName("potrero")   val potrero: String = "",
    @SerializedName("dias")      val dias: Int = 0,
    @SerializedName("destino")   val destino: String = "",
    @SerializedName("aviso")     val aviso: String = "",
    @SerializedName("peso")      val peso: Double = 0.0
)
