/*
 * Collects the fields of four field-record forms (losses, weighings, rainfall, and health or
 * supplement events), turns each into a request object and submits it through PotreroRepository.
 * Each ejecutar method reads the current form values synchronously, parses them with fallback
 * defaults, validates where needed, and only then launches a coroutine. The coroutine sets
 * Loading, calls the repository, and on success publishes a Success, clears some fields and calls
 * fetchDashboardV2. On failure it wraps the same request in an OfflinePendingItem, hands it to
 * encolarOffline and still publishes a Success with an offline message. All forms report through
 * one shared result state, which limpiarOperacionResult returns to Idle.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import kotlinx.coroutines.launch

class PotreroViewModel(
    private val preferencesRepository: PreferencesRepository,
    private val potreroRepository: PotreroRepository
) : ViewModel() {

    // ----------------------------------------------------
    // V2: FORMULARIOS DE REGISTRO
    // ----------------------------------------------------
    private val _operacionResultState = kotlinx.coroutines.flow.MutableStateFlow<UiState<String>>(UiState.Idle)

    // ----------------------------------------------------
    // BAJA V2
    // ----------------------------------------------------
    private val bajaSubTipo = kotlinx.coroutines.flow.MutableStateFlow("Mortandad")
    private val bajaLote = kotlinx.coroutines.flow.MutableStateFlow("")
    private val bajaPotrero = kotlinx.coroutines.flow.MutableStateFlow("")
    private val bajaCantidad = kotlinx.coroutines.flow.MutableStateFlow("1")
    private val bajaCausa = kotlinx.coroutines.flow.MutableStateFlow("Predadores")
    private val bajaCosto = kotlinx.coroutines.flow.MutableStateFlow("")
    val bajaObs = kotlinx.coroutines.flow.MutableStateFlow("")

    /**
     * Values are captured before the coroutine starts, so edits made after submitting do not
     * change the request. There is no validation here: a blank or non-numeric quantity becomes 1
     * and a blank cost becomes 0.0.
     */
    fun ejecutarBajaV2() {
        val subTipo = bajaSubTipo.value
        val lote = bajaLote.value.trim()
        val potrero = bajaPotrero.value.trim()
        val cantidad = bajaCantidad.value.toIntOrNull() ?: 1
        val causa = bajaCausa.value.trim()
        val costo = bajaCosto.value.toDoubleOrNull() ?: 0.0
        val obs = bajaObs.value.trim()

        // The date is the device's current day as yyyy-MM-dd, taken at submit time, so a request
        // queued offline keeps the day it was entered.
        val fecha = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        // Any subtype containing "Faltante" in any letter case maps to "Baja - Faltante";
        // everything else, including the default "Mortandad", maps to "Baja - Mortandad".
        val tipo = if (subTipo.contains("Faltante", ignoreCase = true)) "Baja - Faltante" else "Baja - Mortandad"
        // Example: subtype "Mortandad", cause "Predadores" and quantity 3 give "Mortandad:
        // Predadores (3 cab.)".
        val detalle = "$subTipo: $causa ($cantidad cab.)"

        val req = com.sollafen.ganadera.data.api.EventoRequestV2(
            lote = lote,
            potreroNombre = potrero,
            tipoEvento = tipo,
            detalle = detalle,
            cantidadCambio = cantidad,
            costo = costo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Loading
            val result = potreroRepository.registrarEventoV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                // The message is built locally from the form values, not from the repository
                // response. For example, 3 head on lote "L1" gives "⚠️ Mortandad registrada (-3
                // cab. en L1)". Only the observations field is cleared; the other fields keep
                // their values.
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success("⚠️ $subTipo registrada (-$cantidad cab. en $lote)")
                bajaObs.value = ""
                fetchDashboardV2()
            } else {
                // A failed loss is queued under "evento_v2", the same action tag that the general
                // event form uses, because both send an EventoRequestV2.
                val pending = com.sollafen.ganadera.data.api.OfflinePendingItem(
                    tipoAccion = "evento_v2",
                    eventoV2 = req
                )
                encolarOffline(pending)
                // Queuing offline is reported as Success rather than Error, so the UI treats the
                // entry as accepted.
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success("📱 Baja guardada localmente (Offline).")
            }
        }
    }
    private val pesajeLote = kotlinx.coroutines.flow.MutableStateFlow("")
    private val pesajeCabezas = kotlinx.coroutines.flow.MutableStateFlow("1")
    private val pesajePesoNuevo = kotlinx.coroutines.flow.MutableStateFlow("")
    val pesajeObs = kotlinx.coroutines.flow.MutableStateFlow("")

    /**
     * Head count falls back to 1 when blank or non-numeric. The weight must parse to more than 0
     * before any network call is made.
     */
    fun ejecutarPesajeV2() {
        val lote = pesajeLote.value.trim()
        val cabezas = pesajeCabezas.value.toIntOrNull() ?: 1
        val pesoNuevo = pesajePesoNuevo.value.toDoubleOrNull() ?: 0.0
        val obs = pesajeObs.value.trim()

        val fecha = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())

        // A blank, "0" or negative weight such as "-5" stops here with an Error, and Loading is
        // never set.
        if (pesoNuevo <= 0) {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Error("Ingresá un peso válido mayor a 0 kg.")
            return
        }

        val req = com.sollafen.ganadera.data.api.PesajeRequestV2(
            lote = lote,
            cabezas = cabezas,
            pesoPromedio = pesoNuevo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Loading
            val result = potreroRepository.registrarPesajeV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                // Unlike the loss form, the success message here is the string returned by the
                // repository.
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success(respuesta)
                pesajeObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = com.sollafen.ganadera.data.api.OfflinePendingItem(
                    tipoAccion = "pesaje_v2",
                    pesajeV2 = req
                )
                encolarOffline(pending)
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success("📱 Pesaje guardado localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    // ----------------------------------------------------
    // LLUVIA V2
    // ----------------------------------------------------
    val lluviaMm = kotlinx.coroutines.flow.MutableStateFlow("")
    val lluviaObs = kotlinx.coroutines.flow.MutableStateFlow("")

    /**
     * Example: "12.5" is parsed as 12.5 mm and submitted; a blank or non-numeric value becomes 0.0
     * and is rejected below.
     */
    fun ejecutarLluviaV2() {
        val mm = lluviaMm.value.toDoubleOrNull() ?: 0.0
        val obs = lluviaObs.value.trim()
        val fecha = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())

        if (mm <= 0) {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Error("Ingresá los milímetros de lluvia caídos.")
            return
        }

        val req = com.sollafen.ganadera.data.api.LluviaRequestV2(
            mmCaidos = mm,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Loading
            val result = potreroRepository.registrarLluviaV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success(respuesta)
                // Both rainfall fields are cleared on success; on the offline path they are kept.
                lluviaMm.value = ""
                lluviaObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = com.sollafen.ganadera.data.api.OfflinePendingItem(
                    tipoAccion = "lluvia_v2",
                    lluviaV2 = req
                )
                encolarOffline(pending)
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success("📱 Lluvia guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    // ----------------------------------------------------
    // EVENTO SANITARIO/SUPLEMENTACION V2
    // ----------------------------------------------------
    private val eventoTipo = kotlinx.coroutines.flow.MutableStateFlow("Suplementación")
    private val eventoLote = kotlinx.coroutines.flow.MutableStateFlow("")
    private val eventoPotrero = kotlinx.coroutines.flow.MutableStateFlow("")
    val eventoDetalle = kotlinx.coroutines.flow.MutableStateFlow("")
    val eventoBajas = kotlinx.coroutines.flow.MutableStateFlow("0")
    val eventoCosto = kotlinx.coroutines.flow.MutableStateFlow("")
    val eventoObs = kotlinx.coroutines.flow.MutableStateFlow("")

    /**
     * Only the detail text is required. Type, lote and potrero are sent exactly as they stand,
     * with lote and potrero trimmed.
     */
    fun ejecutarEventoV2() {
        val tipo = eventoTipo.value
        val lote = eventoLote.value.trim()
        val potrero = eventoPotrero.value.trim()
        val detalle = eventoDetalle.value.trim()
        val bajas = eventoBajas.value.toIntOrNull() ?: 0
        val costo = eventoCosto.value.toDoubleOrNull() ?: 0.0
        val obs = eventoObs.value.trim()

        val fecha = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())

        if (detalle.isBlank()) {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Error("Ingresá el detalle del evento sanitario o suplementación.")
            return
        }

        // The loss count is sent only when the type is exactly "Baja", and the comparison is
        // case-sensitive. With the default "Suplementación", an eventoBajas value of "5" is still
        // sent as cantidadCambio 0.
        val cantBajas = if (tipo == "Baja") bajas else 0

        val req = com.sollafen.ganadera.data.api.EventoRequestV2(
            lote = lote,
            potreroNombre = potrero,
            tipoEvento = tipo,
            detalle = detalle,
            cantidadCambio = cantBajas,
            costo = costo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Loading
            val result = potreroRepository.registrarEventoV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success(respuesta)
                // The fields are reset to their initial values; eventoBajas goes back to "0"
                // rather than blank so that it parses to 0 next time.
                eventoDetalle.value = ""
                eventoBajas.value = "0"
                eventoCosto.value = ""
                eventoObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = com.sollafen.ganadera.data.api.OfflinePendingItem(
                    tipoAccion = "evento_v2",
                    eventoV2 = req
                )
                encolarOffline(pending)
                _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Success("📱 Evento guardado localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    /**
     * This sets the shared state back to its initial value, so the next observer does not see the
     * outcome of the previous operation.
     */
    fun limpiarOperacionResult() {
        _operacionResultState.value = com.sollafen.ganadera.ui.viewmodel.UiState.Idle
    }

    /**
     * Both calls run in sequence inside one coroutine, so fetchDashboardV2 is called only after
     * cambiarEstablecimientoActivo has returned with the new version.
     */
    fun cambiarEstablecimiento(version: String) {
        viewModelScope.launch {
            preferencesRepository.cambiarEstablecimientoActivo(version)
            fetchDashboardV2()
        }
    }
}
