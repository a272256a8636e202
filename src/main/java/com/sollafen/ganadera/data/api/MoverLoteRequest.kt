package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

// Cuerpo de la petición para mover un lote; solo lote y destino son obligatorios.
data class MoverLoteRequest(
    @SerializedName("lote") val lote: String,

    @SerializedName("destino") val destino: String,

    @SerializedName("origenAnterior") val origenAnterior: String? = null,

    @SerializedName("fechaSalida") val fechaSalida: String? = null,

    @SerializedName("fechaEntrada") val fechaEntrada: String? = null,

    @SerializedName("fecha") val fecha: String? = null,

    @SerializedName("categoria") val categoria: String? = null,

    @SerializedName("pesoMedio") val pesoMedio: Double? = null,

    @SerializedName("cabezasAnteriores") val cabezasAnteriores: Int? = null,

    @SerializedName("recuentoReal") val recuentoReal: Int? = null,

    @SerializedName("stock") val stock: String? = null,

    @SerializedName("tipoFaltante") val tipoFaltante: String? = null,

    @SerializedName("causaMortandad") val causaMortandad: String? = null,

    @SerializedName("motivo") val motivo: String? = null,

    @SerializedName("explic") val explic: String? = null,

    @SerializedName("obs") val obs: String? = null
)
