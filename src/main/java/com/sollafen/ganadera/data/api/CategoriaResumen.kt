/*
 * Summary for one category with head count, kilos and lots, set to empty or zero when fields are
 * missing.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class CategoriaResumen(
    @SerializedName("cat") val cat: String = "",
    @SerializedName("cabezas") val cabezas: Int = 0,
    @SerializedName("kilos") val kilos: Double = 0.0,
    @SerializedName("lotes") val lotes: Int = 0
)
