/*
 * Gson-mapped request body reporting a weighing sample for one lot.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class PesajeRequestV2(
    @SerializedName("idLote")             val idLote: String,
    @SerializedName("cabezasMuestreadas") val cabezasMuestreadas: Int,
    @SerializedName("pesoPromedioKg")     val pesoPromedioKg: Double,
    @SerializedName("observaciones")      val observaciones: String = "",
    @SerializedName("fecha")              val fecha: String = ""
)
