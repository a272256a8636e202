/*
 * Gson-mapped result of executing a plan: success count and error messages.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class PlanExecutionResult(
    @SerializedName("ok")     val ok: Int = 0,
    @SerializedName("errores") val errores: List<String> = emptyList()
)
