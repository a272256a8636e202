/*
 * Request body whose fields Gson writes under the JSON keys given in each SerializedName
 * annotation.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only observaciones has a default, an empty string, so fecha, milimetros and potrero must always
 * be passed.
 */
data class RegistrarLluviaRequest(
    @SerializedName("fecha")        val fecha: String,
    @SerializedName("milimetros")   val milimetros: Double,
    @SerializedName("potrero")      val potrero: String,
    @SerializedName("observaciones") val observaciones: String = "",
)
