/*
 * Saves a fixed name and role chosen by esMaestro as the session, then passes true and a greeting
 * to onResult.
 */
package com.sollafen.ganadera.ui.viewmodel

suspend fun PotreroViewModel.login(esMaestro: Boolean, onResult: (Boolean, String) -> Unit) {
    val rol = if (esMaestro) "Admin" else "Capataz"
    val nombre = if (esMaestro) "Anselmo" else "Prueba"
    preferencesRepository.saveSession(nombre, rol)
    onResult(true, "Acceso concedido como $nombre ($rol)")
}
