/*
 * A generic response envelope whose payload may arrive under resultado or data, and where a
 * missing ok field reads as false.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("ok") val ok: Boolean = false,
    @SerializedName("resultado") val resultado: T? = null,
    @SerializedName("data") val data: T? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("mensaje") val mensaje: String? = null
)
