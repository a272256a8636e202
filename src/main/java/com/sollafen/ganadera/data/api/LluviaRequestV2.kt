/*
 * Carries a rainfall entry to send, where only the millimetre amount is required and notes and
 * date default to empty.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class LluviaRequestV2(
    @SerializedName("milimetrosMm") val milimetrosMm: Double,
    @SerializedName("observaciones") val observaciones: String = "",
    @SerializedName("fecha") val fecha: String = "",
)
