package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

/**
 * Recomendación renderizable.
 *
 * Los datos semánticos (potrero, lote, sugerencia, acción) vienen en
 * campos dedicados y opcionales.
 */
data class RecomendacionV2(
    @SerializedName("id")               val id: String = "",
    @SerializedName("severidad")        val severidad: String = "INFO",
    @SerializedName("titulo")           val titulo: String = "",
    @SerializedName("mensaje")          val mensaje: String = "",
    @SerializedName("potrero_ref")      val potreroRef: String? = null,
    @SerializedName("potrero_sugerido") val potreroSugerido: String? = null,
    @SerializedName("lote_ref")         val loteRef: String? = null,
    @SerializedName("accion_tipo")      val accionTipo: String? = null,
    @SerializedName("accion_datos")     val accionDatos: Map<String, Any>? = null,
)
