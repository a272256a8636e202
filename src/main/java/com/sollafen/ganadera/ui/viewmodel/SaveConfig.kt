/*
 * Saves the trimmed URL and token, clears the connection-test result, runs onSuccess, then
 * refreshes everything.
 */
package com.sollafen.ganadera.ui.viewmodel

suspend fun PotreroViewModel.saveConfigBody(token: String, url: String, onSuccess: () -> Unit) {
    // A token of only spaces trims to empty, so the fallback is stored.
    var cleanToken = token.trim().takeIf { it.isNotBlank() } ?: "4567"
    preferencesRepository.saveConfig(url.trim(), cleanToken)
    _testConnectionState.value = UiState.Idle
    onSuccess()
    refreshAll()
}
