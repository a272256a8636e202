/*
 * Holds one event as a request body that Gson serializes, with each JSON key set by SerializedName
 * to match its property.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only tipoEvento has no default, so callers set just what the event needs. Gson still writes the
 * empty strings and zeros of unused fields, and sexo goes out as Macho unless set.
 */
data class EventoRequestV2(
    @SerializedName("idLote") val idLote: String = "",
    @SerializedName("idPotrero") val idPotrero: String = "",
    @SerializedName("tipoEvento") val tipoEvento: String,
    @SerializedName("detalle") val detalle: String = "",
    @SerializedName("cantidadBajas") val cantidadBajas: Int = 0,
    @SerializedName("costoEstimadoGs") val costoEstimadoGs: Double = 0.0,
    @SerializedName("observaciones") val observaciones: String = "",
    @SerializedName("fecha") val fecha: String = "",
    // Campos para nacimiento
    @SerializedName("caravana") val caravana: String = "",
    @SerializedName("sexo") val sexo: String = "Macho",
    @SerializedName("caravanaMadre") val caravanaMadre: String = "",
    @SerializedName("pesoNacimiento") val pesoNacimiento: Double = 0.0
)
