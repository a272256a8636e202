/*
 * Describes an animal batch in the rotation plan as decoded by Gson, with diasDisplay turning the
 * loosely typed days value into text.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Lote a mover en el plan de rotación.
 *
 * diasRaw acepta Number o String; usar diasDisplay para obtener siempre un String.
 */
data class LoteMover(
    @SerializedName("lote")     val lote:       String = "",
    @SerializedName("cat")      val cat:        String = "",
    @SerializedName("cant")     val cant:       Int    = 0,
    @SerializedName("peso")     val peso:       Double = 0.0,
    @SerializedName("ubic")     val ubic:       String = "",
    @SerializedName("dias")     val diasRaw:    Any?   = null,  // Number o String
    @SerializedName("estado")   val estado:     String = "",
    @SerializedName("sugerida") val sugerida:   String = ""
) {
    /**
     * Gson reads a JSON number into an untyped field as a Double, and toInt() truncates it, so
     * 12.7 shows "12"; a blank string, null or any other type shows "0".
     */
    val diasDisplay: String
        get() = when (diasRaw) {
            is Number -> diasRaw.toInt().toString()
            is String -> diasRaw.ifBlank { "0" }
            else      -> "0"
        }
}
