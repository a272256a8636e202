/*
 * Request body for moving a lot between paddocks; Gson writes each property under the JSON key
 * named in its SerializedName annotation.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * The entry and exit heights are sent as strings, not numbers, and callers can omit observaciones
 * and usuarioApp to have their defaults sent.
 */
data class MovimientoRequestV2(
    @SerializedName("idLote") val idLote: String,
    @SerializedName("potreroOrigen") val potreroOrigen: String,
    @SerializedName("potreroDestino") val potreroDestino: String,
    @SerializedName("cabezas") val cabezas: Int,
    @SerializedName("alturaEntradaCm") val alturaEntradaCm: String,
    @SerializedName("alturaSalidaCm") val alturaSalidaCm: String,
    @SerializedName("observaciones") val observaciones: String = "",
    @SerializedName("usuarioApp") val usuarioApp: String = "App Android V2"
)
