/*
 * Holds the form state and submit actions for a livestock app's paddock screens: rotating a lot
 * between paddocks, recording a birth, and recording a surplus found in a head count. Each form is
 * a set of public MutableStateFlow fields that the UI writes to. Each ejecutar method reads a
 * snapshot of those fields, builds a request and submits it through the repository in
 * viewModelScope. Progress and outcome go to _operacionResultState. On success the dashboard is
 * refetched; on failure the same request is queued offline.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.data.api.EventoRequestV2
import com.sollafen.ganadera.data.api.MovimientoRequestV2
import com.sollafen.ganadera.data.api.OfflinePendingItem
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * userSession is read only for its current value at submit time, so the responsible user is
 * whoever is logged in when the button is pressed.
 */
class PotreroViewModel(
    private val potreroRepository: PotreroRepository,
    private val userSession: StateFlow<UserSession>
) : ViewModel() {

    // Dashboard 2.0 (Motor Bovino)
    private val _dashboardV2State = MutableStateFlow<UiState<DashboardDataV2>>(UiState.Loading)

    // Estados de Resultados de Operaciones
    private val _operacionResultState = MutableStateFlow<UiState<String>>(UiState.Empty)

    // ==========================================
    // Formularios de Rotación / Traslado 2.0
    // ==========================================
    val rotacionLote = MutableStateFlow("")
    val rotacionOrigen = MutableStateFlow("")
    val rotacionDestino = MutableStateFlow("")
    /**
     * Starts at 1 because the submit step never sends fewer than one head.
     */
    val rotacionCabezasContadas = MutableStateFlow(1)
    val rotacionAlturaEntrada = MutableStateFlow("")
    val rotacionAlturaSalida = MutableStateFlow("")
    val rotacionObservaciones = MutableStateFlow("")

    fun ejecutarRotacionV2() {
        val lote = rotacionLote.value.trim()
        val origen = rotacionOrigen.value.trim()
        val destino = rotacionDestino.value.trim()
        // A count of 0 or -3 is sent as 1.
        val cabezas = rotacionCabezasContadas.value.coerceAtLeast(1)
        val alturaEntrada = rotacionAlturaEntrada.value
        val alturaSalida = rotacionAlturaSalida.value
        val observaciones = rotacionObservaciones.value.trim()
        // A blank user name is recorded as "Capataz".
        val responsable = userSession.value.usuario.ifBlank { "Capataz" }

        // The request is built before the coroutine starts, so form edits made while the call is
        // in flight do not change what is sent or queued.
        val req = MovimientoRequestV2(
            lote = lote,
            potreroOrigen = origen,
            potreroDestino = destino,
            cabezas = cabezas,
            alturaEntrada = alturaEntrada,
            alturaSalida = alturaSalida,
            observaciones = observaciones,
            responsable = responsable
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarMovimientoV2(req)
            // Only the observations field is cleared on success, leaving lot and paddocks filled
            // for the next rotation. A failure still ends in Success with an offline notice, so
            // the UI never sees an Error state from this action.
            result.fold(
                onSuccess = { msg ->
                    _operacionResultState.value = UiState.Success(msg)
                    rotacionObservaciones.value = ""
                    fetchDashboardV2() // Refrescar tablas y KPI
                },
                onFailure = {
                    val offlineItem = OfflinePendingItem(tipo = "movimiento_v2", movimientoData = req)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Rotación guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
                }
            )
        }
    }

    // ==========================================
    // Formularios Dinámicos y Operativos 2.0
    // ==========================================
    val altaNacLote = MutableStateFlow("")
    val altaNacSexo = MutableStateFlow("")
    val altaNacCaravana = MutableStateFlow("")
    val altaNacMadre = MutableStateFlow("")
    val altaNacPeso = MutableStateFlow("")
    val altaNacFecha = MutableStateFlow("")
    val altaNacObs = MutableStateFlow("")

    /**
     * Matching is by substring, and any male keyword vetoes a female one: "Vacas" gives true,
     * "Novillo" gives false, "vaca y toro" gives false, and "Ternero" or an empty string gives
     * false because neither list matches.
     */
    fun esCategoriaHembra(categoria: String): Boolean {
        val t = categoria.lowercase().trim()
        val hembraKeys = listOf("vaca", "vaquilla", "vaquillona", "hembra", "matriz", "madre", "cria", "cría", "ternera")
        val machoKeys = listOf("macho", "toro", "novillo", "buey")
        val esHembra = hembraKeys.any { t.contains(it) }
        val esMacho = machoKeys.any { t.contains(it) }
        return esHembra && !esMacho
    }

    fun ejecutarAltaNacimiento() {
        val lote = altaNacLote.value.trim()
        val sexo = altaNacSexo.value.trim()
        val caravana = altaNacCaravana.value.trim()
        val madre = altaNacMadre.value.trim()
        // Unparseable weight text, including an empty field or "32,5" with a comma, falls back to
        // 32.0 kg.
        val peso = altaNacPeso.value.toDoubleOrNull() ?: 32.0
        // A blank date becomes today's date in yyyy-MM-dd form, for example "2024-05-10".
        val fecha = altaNacFecha.value.trim().ifBlank {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        }
        val obs = altaNacObs.value.trim()

        // The lot is looked up only if the dashboard has already loaded successfully, matching the
        // id without regard to case. While the dashboard is loading or has failed, the result is
        // null.
        val loteActual = (_dashboardV2State.value as? UiState.Success<DashboardDataV2>)?.data?.lotes?.find { it.id.equals(lote, ignoreCase = true) }

        // Validación: los nacimientos solo se asignan a lotes de categoría hembra
        if (loteActual != null && !esCategoriaHembra(loteActual.categoria)) {
            _operacionResultState.value = UiState.Error("Los nacimientos solo pueden asignarse a lotes de hembras (Vacas, Vaquillas, etc.). El lote $lote es '${loteActual.categoria}'.")
            return
        }

        // An unknown lot leaves the paddock as an empty string.
        val potreroActual = loteActual?.potreroActual ?: ""

        // The category text combines sex and tag, for example "Nacimiento Macho Caravana: 0417",
        // and each birth counts as one head.
        val evReq = EventoRequestV2(
            lote = lote,
            potrero = potreroActual,
            tipoEvento = "Alta - Nacimiento",
            categoria = "Nacimiento $sexo Caravana: $caravana",
            cantidad = 1,
            observaciones = obs,
            fecha = fecha,
            caravana = caravana,
            sexo = sexo,
            vacaMadre = madre,
            pesoNacimientoKg = peso
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarEventoV2(evReq)
            // Tag, mother and notes are cleared after success; lot, sex, weight and date stay set
            // so several calves can be entered in a row.
            result.fold(
                onSuccess = {
                    _operacionResultState.value = UiState.Success("🐣 Nacimiento registrado (+1 cab. en $lote)")
                    altaNacCaravana.value = ""
                    altaNacMadre.value = ""
                    altaNacObs.value = ""
                    fetchDashboardV2()
                },
                onFailure = {
                    val offlineItem = OfflinePendingItem(tipo = "evento_v2", eventoData = evReq)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Nacimiento guardado localmente (Offline).")
                }
            )
        }
    }

    val altaExcLote = MutableStateFlow("")
    val altaExcCantidad = MutableStateFlow("")
    val altaExcPotrero = MutableStateFlow("")
    val altaExcObs = MutableStateFlow("")

    fun ejecutarAltaExcedente() {
        val lote = altaExcLote.value.trim()
        // Non-integer text such as "" or "3.5" becomes 1; integers are sent as typed.
        val cantidad = altaExcCantidad.value.toIntOrNull() ?: 1
        val potrero = altaExcPotrero.value.trim()
        val obs = altaExcObs.value.trim()
        // The event date is always the current day; this form has no date field.
        val fechaHoy = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        val evReq = EventoRequestV2(
            lote = lote,
            potrero = potrero,
            tipoEvento = "Alta - Excedente",
            categoria = "Excedente en recuento (+$cantidad cab.)",
            cantidad = cantidad,
            observaciones = obs,
            fecha = fechaHoy
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarEventoV2(evReq)
            // Only the notes field is reset, so repeated surplus entries keep lot, quantity and
            // paddock.
            result.fold(
                onSuccess = {
                    _operacionResultState.value = UiState.Success("➕ Alta por excedente registrada (+$cantidad cab. en $lote)")
                    altaExcObs.value = ""
                    fetchDashboardV2()
                },
                onFailure = {
                    val offlineItem = OfflinePendingItem(tipo = "evento_v2", eventoData = evReq)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Excedente guardado localmente (Offline).")
                }
            )
        }
    }
}
