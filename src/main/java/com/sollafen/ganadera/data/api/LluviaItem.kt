/*
 * Holds one rainfall record as decoded by Gson.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class LluviaItem(
    @SerializedName("fecha")         val fecha: String = "",
    @SerializedName("milimetros")    val milimetros: Double = 0.0,
    @SerializedName("potrero")       val potrero: String = "",
    @SerializedName("observaciones") val observaciones: String = "",
    val sinc: Boolean = true
)
