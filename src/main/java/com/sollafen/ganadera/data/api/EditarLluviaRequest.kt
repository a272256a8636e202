/*
 * Pairs the original fecha, milimetros and potrero with their replacement values in one request
 * body; only observaciones has a default, an empty string.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class EditarLluviaRequest(
    @SerializedName("fechaOriginal") val fechaOriginal: String,
    @SerializedName("milimetrosOriginal") val milimetrosOriginal: Double,
    @SerializedName("potreroOriginal") val potreroOriginal: String,
    @SerializedName("fecha") val fecha: String,
    @SerializedName("milimetros") val milimetros: Double,
    @SerializedName("potrero") val potrero: String,
    @SerializedName("observaciones") val observaciones: String = ""
)
