/*
 * Maps a JSON object of herd and paddock figures onto nullable properties through Gson.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and Gson leaves
 * any key missing from the JSON as null. Readers must treat null as absent rather than as zero.
 */
data class KpisData(
    @SerializedName("cabezas") val cabezas: Int? = null,
    @SerializedName("kilos") val kilos: Double? = null,
    @SerializedName("superficie") val superficie: Double? = null,
    @SerializedName("carga") val carga: Double? = null,
    @SerializedName("kgHa") val kgHa: Double? = null,
    @SerializedName("parcelas") val parcelas: Int? = null,
    @SerializedName("ocupadas") val ocupadas: Int? = null,
    @SerializedName("aRotar") val aRotar: Int? = null,
    @SerializedName("descansoProm") val descansoProm: Double? = null,
    @SerializedName("nacimientos") val nacimientos: Int? = null,
    @SerializedName("mortandad") val mortandad: Int? = null,
    @SerializedName("nacimientos30") val nacimientos30: Int? = null,
    @SerializedName("mortandad30") val mortandad30: Int? = null,
    @SerializedName("stockTotal") val stockTotal: Int? = null,
    @SerializedName("valorTotal") val valorTotal: Double? = null,
    @SerializedName("kilosGancho") val kilosGancho: Double? = null,
    @SerializedName("kilosPie") val kilosPie: Double? = null,
    @SerializedName("totalAnimales") val totalAnimales: Int? = null,
    @SerializedName("totalLotes") val totalLotes: Int? = null
)
