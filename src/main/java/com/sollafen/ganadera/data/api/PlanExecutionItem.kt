/*
 * Gson-mapped pair that assigns one lot to a destination.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class PlanExecutionItem(
    @SerializedName("lote")    val lote: String,
    @SerializedName("destino") val destino: String
)
