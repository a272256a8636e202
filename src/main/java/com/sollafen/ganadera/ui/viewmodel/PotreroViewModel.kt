/*
 * Holds the state for a grazing and herd app's screens in one ViewModel that outlives navigation,
 * so form input and loaded data survive switching screens. Configuration and session come from
 * PreferencesRepository flows, which are turned into StateFlows that show a default until the
 * first value arrives. Remote results are exposed as read-only UiState flows, and only this class
 * writes them, through private mutable backing fields. Form fields are public MutableStateFlows
 * that screens read and write directly. On creation it restores the pending-queue count, the
 * movement history and rainfall records from local preferences, then starts the dashboard load.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.data.api.DatosMoverResponse
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.PlanExecutionResult
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import com.sollafen.ganadera.data.repository.UserSession
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Both repositories are passed in rather than built here. appConfig and userSession use
 * SharingStarted.Eagerly, so they collect from creation until viewModelScope is cleared, even with
 * no screen observing. Before the first emission they read AppConfig() and UserSession().
 */
class PotreroViewModel(
    private val preferencesRepository: PreferencesRepository,
    private val potreroRepository: PotreroRepository,
) : ViewModel() {

    // ── Configuración ──
    val appConfig: StateFlow<AppConfig> = preferencesRepository
        .getConfigFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppConfig())

    // ── C) Sesión del usuario ──
    val userSession: StateFlow<UserSession> = preferencesRepository
        .getSessionFlow()
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserSession())

    // ── Prueba de conexión (Settings) ──
    private val _testConnectionState = MutableStateFlow<UiState<ResumenResponse>>(UiState.Idle)
    /**
     * Starts Idle and carries a ResumenResponse on success, the same type as resumenState.
     */
    val testConnectionState = _testConnectionState.asStateFlow()

    // ── Contador de registros pendientes en cola local ──
    private val _pendingCount = MutableStateFlow(0)
    /**
     * Set once in init from the size of the local offline queue, so it reads 0 until that read
     * finishes.
     */
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    // ── Dashboard V2: estado persistente, independiente de la navegación ──
    // Se carga al crear el ViewModel.
    private val _dashboardV2State = MutableStateFlow<UiState<DashboardDataV2>>(UiState.Idle)
    /**
     * Kept in the ViewModel rather than a screen, so the last loaded dashboard stays available
     * when the user navigates away and back.
     */
    val dashboardV2State = _dashboardV2State.asStateFlow()

    // ── Resultado de operaciones en el Kiosco (Confirmar Altas, Rotación, Planes, etc.) ──
    private val _operacionResultState = MutableStateFlow<UiState<String>>(UiState.Idle)
    /**
     * Several kiosk operations share this flow, so a new operation's result replaces the previous
     * message.
     */
    val operacionResultState = _operacionResultState.asStateFlow()

    // ── Registros: Rotación de Tropas (formulario) ──
    val rotacionLote = MutableStateFlow("L01")
    /**
     * Origin and destination paddock codes are plain strings, separate from the private
     * selectedLote and selectedDestino below.
     */
    val rotacionOrigen = MutableStateFlow("P04")
    val rotacionDestino = MutableStateFlow("P01")
    val rotacionCabezas = MutableStateFlow(110)
    /**
     * Theoretical and counted heads both start at 110, so a fresh form shows no difference between
     * expected and counted animals.
     */
    val rotacionCabezasTeoricas = MutableStateFlow(110)
    val rotacionCabezasContadas = MutableStateFlow(110)
    val rotacionAlturaEntrada = MutableStateFlow("Óptimo (40-60 cm)")
    val rotacionAlturaSalida = MutableStateFlow("Óptimo (>25 cm)")
    val rotacionObservaciones = MutableStateFlow("")

    // ── Registros: Pestaña activa ──
    val registrosTabActiva = MutableStateFlow(0)

    // ── Registros: Altas y Bajas ──
    val altasBajasSubTipo = MutableStateFlow(0)
    /**
     * Numeric entries are held as strings, as typed; altaNacPeso starts as "32", not 32, so any
     * arithmetic needs parsing and must cope with empty or non-numeric text.
     */
    val altaNacLote    = MutableStateFlow("L01")
    val altaNacSexo    = MutableStateFlow("Macho")
    val altaNacCaravana = MutableStateFlow("")
    val altaNacMadre   = MutableStateFlow("")
    val altaNacPeso    = MutableStateFlow("32")
    val altaNacFecha   = MutableStateFlow("")
    val altaNacObs     = MutableStateFlow("")
    // ── Alta por Excedente de Potrero ──
    val altaExcLote    = MutableStateFlow("L01")
    val altaExcCantidad = MutableStateFlow("1")
    val altaExcPotrero  = MutableStateFlow("P01")
    val altaExcObs      = MutableStateFlow("Paso de otro potrero")
    /**
     * bajaSubTipo is a free string starting at "Mortandad", so its values must match the options
     * the screen offers.
     */
    val bajaSubTipo    = MutableStateFlow("Mortandad")
    val bajaLote       = MutableStateFlow("L01")
    val bajaPotrero    = MutableStateFlow("P04")
    val bajaCantidad   = MutableStateFlow("1")
    val bajaCausa      = MutableStateFlow("Mordedura de víbora")
    val bajaCosto      = MutableStateFlow("")
    val bajaObs        = MutableStateFlow("")

    // ── Registros: Pesaje ──
    val pesajeLote    = MutableStateFlow("L01")
    /**
     * Head count and new weight start as "30" and "325", strings like the other numeric form
     * fields.
     */
    val pesajeCabezas  = MutableStateFlow("30")
    val pesajePesoNuevo = MutableStateFlow("325")
    val pesajeObs      = MutableStateFlow("")

    // ── Registros: Lluvias ──
    val lluviaMm  = MutableStateFlow("")
    /**
     * Both start empty, unlike most other forms here, which open with preset values.
     */
    val lluviaObs = MutableStateFlow("")

    // ── Registros: Eventos Generales ──
    val eventoTipo    = MutableStateFlow("Sanidad")
    val eventoLote    = MutableStateFlow("L01")
    val eventoPotrero = MutableStateFlow("P04")
    val eventoDetalle = MutableStateFlow("")
    /**
     * Starts as "0", so an event with no deaths needs no extra input.
     */
    val eventoBajas   = MutableStateFlow("0")
    val eventoCosto   = MutableStateFlow("")
    val eventoObs     = MutableStateFlow("")

    // ══════════════════════════════════════════════════════════
    // E) PLANES DE PASTOREO — Estado
    // ══════════════════════════════════════════════════════════
    private val _planState = MutableStateFlow<UiState<List<PlanItem>>>(UiState.Idle)
    val planState = _planState.asStateFlow()

    // IDs de lotes seleccionados para ejecutar el plan
    private val _selectedLotsForPlan = MutableStateFlow<Set<String>>(emptySet())
    /**
     * A Set, so selecting the same lot ID twice keeps a single entry, and selection order is not
     * kept.
     */
    val selectedLotsForPlan = _selectedLotsForPlan.asStateFlow()

    /**
     * Separate from planState, so running a plan does not replace the loaded plan list.
     */
    private val _executePlanState = MutableStateFlow<UiState<PlanExecutionResult>>(UiState.Idle)
    val executePlanState = _executePlanState.asStateFlow()

    // ══════════════════════════════════════════════════════════
    // D) REGISTROS DE ROTACIÓN — Datos dinámicos para MoverScreen
    // ══════════════════════════════════════════════════════════

    // Estado de los datos dinámicos de la pantalla de registro de rotación
    private val _datosMoverState = MutableStateFlow<UiState<DatosMoverResponse>>(UiState.Idle)
    /**
     * Holds the loaded data for MoverScreen. The private fields below hold the user's choices for
     * one rotation, with tipoFaltante defaulting to "ninguno" and pesoMedioInput to "400".
     */
    val datosMoverState = _datosMoverState.asStateFlow()

    // Lote seleccionado para la rotación
    private val selectedLote = MutableStateFlow<LoteMover?>(null)

    // Potrero de destino seleccionado
    private val selectedDestino = MutableStateFlow<DestinoMover?>(null)

    // Fecha de salida
    private val fechaSalida = MutableStateFlow("")

    // Fecha de entrada
    private val fechaEntrada = MutableStateFlow("")

    // Cabezas teóricas
    private val cabezasTeoricas = MutableStateFlow(0)

    // Cabezas contadas en el recuento físico manual
    private val recuentoContado = MutableStateFlow(0)

    // Tipo de faltante (por defecto "ninguno")
    private val tipoFaltante = MutableStateFlow("ninguno")

    // Motivo de mortandad
    private val causaMortandad = MutableStateFlow("")

    // Detalle de recluta para La Recuenta
    private val detalleRecoluta = MutableStateFlow("")

    // Origen de ingreso para Compra/Adquisición
    private val detalleIngreso = MutableStateFlow("")

    // Peso promedio de los animales movidos
    private val pesoMedioInput = MutableStateFlow("400")

    // Observaciones libres
    private val obsInput = MutableStateFlow("")

    // Resultado del guardado del movimiento
    private val _moveResultState = MutableStateFlow<UiState<String>>(UiState.Idle)
    /**
     * Separate from operacionResultState, so saving a movement reports its own outcome without
     * overwriting kiosk results.
     */
    val moveResultState = _moveResultState.asStateFlow()

    // Historial: resumen del último resultado
    private val _resumenState = MutableStateFlow<UiState<ResumenResponse>>(UiState.Idle)
    val resumenState = _resumenState.asStateFlow()

    // Historial local de movimientos
    // Se cargan al iniciar el ViewModel
    private val _historialMovimientos = MutableStateFlow<List<MovimientoResumen>>(emptyList())
    /**
     * Filled in init from locally saved movements, so history can show before any network call. It
     * starts as an empty list.
     */
    val historialMovimientos = _historialMovimientos.asStateFlow()

    // Pluviometría: lluvias registradas
    private val _lluviasState = MutableStateFlow<UiState<List<LluviaItem>>>(UiState.Idle)
    /**
     * Starts Idle and becomes Success in init only when locally stored rainfall records exist.
     */
    private val lluviasState = _lluviasState.asStateFlow()
    private val _registrarLluviaResult = MutableStateFlow<UiState<String>>(UiState.Idle)
    private val registrarLluviaResult = _registrarLluviaResult.asStateFlow()

    /**
     * The launched coroutine reads local data, and fetchDashboardV2 starts the dashboard load. The
     * dashboard call does not wait for those local reads to complete.
     */
    init {
        // Cargar historial local persistido al iniciar la app
        viewModelScope.launch {
            val queue = preferencesRepository.getOfflineQueue()
            // Only the size of the queue is kept here, not the queued records themselves.
            _pendingCount.value = queue.size
            // Recuperar historial de movimientos guardado localmente
            _historialMovimientos.value = preferencesRepository.getLocalMovements()
            // Recuperar lluvias guardadas localmente
            val lluvias = preferencesRepository.getLocalLluvias()
            // With no saved records the state stays Idle instead of becoming Success with an empty
            // list.
            if (lluvias.isNotEmpty()) {
                _lluviasState.value = UiState.Success(lluvias)
            }
        }

        // ── Carga del Dashboard V2 al arrancar la app ──
        fetchDashboardV2()
    }

}
