/*
 * A generic request envelope serialized by Gson, carrying an action name, credentials and an
 * optional typed payload.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class ApiRequest<T>(
    @SerializedName("token") val token: String,
    // Without an explicit PIN, the token is sent in its place
    @SerializedName("pin") val pin: String = token,
    @SerializedName("accion") val accion: String,
    @SerializedName("datos") val datos: T? = null
)
