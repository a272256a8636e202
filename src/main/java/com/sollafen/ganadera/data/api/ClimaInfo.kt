/*
 * A weather summary where every field has a default, so any field missing from the JSON keeps its
 * preset value instead of null.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class ClimaInfo(
    @SerializedName("ubicacion") val ubicacion: String = "Paraguay / Boquerón",
    @SerializedName("tempMax") val tempMax: Int = 31,
    @SerializedName("tempMin") val tempMin: Int = 20,
    @SerializedName("probLluvia") val probLluvia: Int = 15,
    @SerializedName("condicion") val condicion: String = "Parcialmente nublado"
)
