/*
 * Stores the URL and PIN under version V1, or V2 for any other string, then runs onSuccess and
 * refreshes the V2 dashboard.
 */
package com.sollafen.ganadera.ui.viewmodel

suspend fun PotreroViewModel.guardarConfiguracion(version: String, url: String, pin: String, onSuccess: () -> Unit) {
    if (version == "V1") {
        preferencesRepository.saveEstablecimientoV1(url, pin)
    } else {
        preferencesRepository.saveEstablecimientoV2(url, pin)
    }
    onSuccess()
    fetchDashboardV2()
}
