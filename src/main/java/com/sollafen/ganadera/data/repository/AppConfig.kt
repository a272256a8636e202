/*
 * Holds the script endpoint and token for the active establishment, plus separate pairs kept for
 * V1 and V2.
 */
package com.sollafen.ganadera.data.repository

data class AppConfig(
    // V2 por defecto
    val scriptUrl: String = "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec",
    val token: String = "YOUR_TOKEN",
    val establecimientoActivo: String = "V2",
    // URLs por establecimiento
    val scriptUrlV1: String = "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec",
    val tokenV1: String = "YOUR_TOKEN",
    val scriptUrlV2: String = "https://script.google.com/macros/s/YOUR_SCRIPT_DEPLOYMENT_ID/exec",
    val tokenV2: String = "YOUR_TOKEN"
) {
    /**
     * Checks only the active pair; the default strings are non-blank, so a default config already
     * passes.
     */
    fun isConfigured(): Boolean =
        scriptUrl.isNotBlank() && token.isNotBlank()

    /**
     * Any value other than exactly "V1", such as "v1" or blank, gives the V2 label.
     */
    val nombreEstablecimiento: String
        get() = if (establecimientoActivo == "V1") "Establecimiento ICO V1" else "Establecimiento ICO V2"
}
