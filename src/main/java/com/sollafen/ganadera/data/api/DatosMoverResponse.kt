/*
 * Bundles lotes, destinos and motivos lists with a hoy string; every field defaults to empty when
 * its JSON key is absent.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class DatosMoverResponse(
    @SerializedName("hoy") val hoy: String = "",
    @SerializedName("lotes") val lotes: List<LoteMover> = emptyList(),
    @SerializedName("destinos") val destinos: List<DestinoMover> = emptyList(),
    @SerializedName("motivos") val motivos: List<String> = emptyList()
)
