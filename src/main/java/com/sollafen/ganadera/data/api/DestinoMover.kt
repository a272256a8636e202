/*
 * Describes one destino and formats its descanso, which may arrive as number or text.
 */
package com.sollafen.ganadera.data.api

import com.google.gson.annotations.SerializedName

data class DestinoMover(
    @SerializedName("id") val id: String = "",
    @SerializedName("potrero") val potrero: String = "",
    @SerializedName("estado") val estado: String = "",
    @SerializedName("descanso") val descansoRaw: Any? = null
) {
    val descansoDisplay: String get() = when {
        // Gson reads a JSON number into Any as a Double, and toInt truncates it, so 12.7 shows as
        // "12 d".
        descansoRaw is Number -> "${descansoRaw.toInt()} d"
        descansoRaw is String && descansoRaw.isNotBlank() -> "$descansoRaw d"
        else -> "0 d"
    }
}
