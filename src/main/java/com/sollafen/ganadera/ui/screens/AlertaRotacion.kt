/*
 * Immutable value holder for one rotation alert, with rest days already formatted as display text.
 */
package com.sollafen.ganadera.ui.screens

internal data class AlertaRotacion(
    val loteId: String,
    val categoria: String,
    val cabezas: Int,
    val parcelaActual: String,
    val potreroSugerido: String,
    val diasDescansoDisplay: String,
    val esUrgente: Boolean,
    val mensajeDetalle: String
)
