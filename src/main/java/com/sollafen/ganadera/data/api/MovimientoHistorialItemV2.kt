package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

// Entrada del historial de movimientos de lotes.
data class MovimientoHistorialItemV2(
    @SerializedName("id") val id: String = "",
    @SerializedName("fecha") val fecha: String = "",
    @SerializedName("lote") val lote: String = "",
    @SerializedName("origen") val origen: String = "",
    @SerializedName("destino") val destino: String = "",
    @SerializedName("cabezas") val cabezas: Int = 0,
    @SerializedName("alturaEntrada") val alturaEntrada: String = "",
    @SerializedName("alturaSalida") val alturaSalida: String = "",
    @SerializedName("observaciones") val observaciones: String = ""
)
