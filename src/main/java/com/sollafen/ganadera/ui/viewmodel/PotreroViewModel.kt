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
import com.sollafen.ganadera.data.api.EditarLluviaRequest
import com.sollafen.ganadera.data.api.EventoRequestV2
import com.sollafen.ganadera.data.api.KpisData
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.LluviaRequestV2
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.data.api.MoverLoteRequest
import com.sollafen.ganadera.data.api.MovimientoRequestV2
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.OfflinePendingItem
import com.sollafen.ganadera.data.api.PlanExecutionItem
import com.sollafen.ganadera.data.api.PlanExecutionResult
import com.sollafen.ganadera.data.api.PesajeRequestV2
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.data.api.RecomendacionV2
import com.sollafen.ganadera.data.api.RegistrarLluviaRequest
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import com.sollafen.ganadera.data.repository.UserSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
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
    internal val preferencesRepository: PreferencesRepository,
    private val potreroRepository: PotreroRepository,
) : ViewModel() {

    // ── Configuración ──
    val appConfig: StateFlow<AppConfig> = preferencesRepository
        .configFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppConfig())

    // ── Sesión del usuario ──
    val userSession: StateFlow<UserSession> = preferencesRepository
        .sessionFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, UserSession())

    // ── Prueba de conexión (Settings) ──
    internal val _testConnectionState = MutableStateFlow<UiState<ResumenResponse>>(UiState.Idle)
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
     * Origin and destination paddock codes are plain strings, separate from the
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
     * Holds the loaded data for MoverScreen. The fields below hold the user's choices for
     * one rotation, with tipoFaltante defaulting to "ninguno" and pesoMedioInput to "400".
     */
    val datosMoverState = _datosMoverState.asStateFlow()

    // Lote seleccionado para la rotación
    /**
     * Move-form state. selectLote resets every one of these fields whenever a lot is picked, so no
     * values carry over from the previous lot.
     */
    val selectedLote = MutableStateFlow<LoteMover?>(null)

    // Potrero de destino seleccionado
    val selectedDestino = MutableStateFlow<DestinoMover?>(null)

    // Fecha de salida
    val fechaSalida = MutableStateFlow("")

    // Fecha de entrada
    val fechaEntrada = MutableStateFlow("")

    // Cabezas teóricas
    /**
     * Planned head count for the selected lot; `submitMove` compares it with `recuentoContado` to
     * work out the shortfall or surplus.
     */
    val cabezasTeoricas = MutableStateFlow(0)

    // Cabezas contadas en el recuento físico manual
    /**
     * Heads actually counted; `setRecuento` keeps this at zero or above.
     */
    val recuentoContado = MutableStateFlow(0)

    // Tipo de faltante (por defecto "ninguno")
    val tipoFaltante = MutableStateFlow("ninguno") // "ninguno", "recoluta", "ingreso", "mortandad"

    // Motivo de mortandad
    /**
     * Default cause; it is used only when `tipoFaltante` is "mortandad" and `prepareMoveFromPlan`
     * never resets it.
     */
    val causaMortandad = MutableStateFlow("Clima extremo (frío/lluvia)")

    // Detalle de recluta para La Recuenta
    val detalleRecoluta = MutableStateFlow("")

    // Origen de ingreso para Compra/Adquisición
    val detalleIngreso = MutableStateFlow("")

    // Peso promedio de los animales movidos
    val pesoMedioInput = MutableStateFlow("400")

    // Observaciones libres
    val obsInput = MutableStateFlow("")

    // Resultado del guardado del movimiento
    /**
     * Result of the latest move submission; `submitMove` sets it and `resetMoveResult` returns it
     * to Idle so the screen can react to the next result.
     */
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
    /**
     * Starts empty and is replaced as a whole on each merge, never appended to.
     */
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
    val lluviasState = _lluviasState.asStateFlow()
    private val _registrarLluviaResult = MutableStateFlow<UiState<String>>(UiState.Idle)
    val registrarLluviaResult = _registrarLluviaResult.asStateFlow()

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

    /** Verifica las credenciales fijas y, si son válidas, inicia la sesión. */
    fun login(usuario: String, cargo: String, pin: String, onResult: (Boolean, String) -> Unit) {
        val u = usuario.trim()
        val c = cargo.trim()
        val p = pin.trim()

        val isAdmin   = u.equals("Ejemplo", ignoreCase = true) && c.equals("Admin",   ignoreCase = true) && p == "ADMIN_PIN"
        val isCapataz = u.equals("Prueba",  ignoreCase = true) && c.equals("Capataz", ignoreCase = true) && p == "0000"

        if (!isAdmin && !isCapataz) {
            onResult(false, "Credenciales incorrectas. Verifique Usuario, Cargo y PIN.")
            return
        }
        viewModelScope.launch {
            preferencesRepository.saveSession(
                if (isAdmin) "Ejemplo" else "Prueba",
                if (isAdmin) "Admin" else "Capataz"
            )
            onResult(true, "")
        }
    }

    /** Cierra la sesión guardada en preferencias. */
    fun logout() {
        viewModelScope.launch {
            preferencesRepository.logout()
        }
    }

    fun fetchDashboardV2() {
        viewModelScope.launch {
            _dashboardV2State.value = UiState.Loading
            val result = potreroRepository.getDashboardDataV2()
            result.fold(
                onSuccess = { data ->
                    _dashboardV2State.value = UiState.Success(data)
                    // Pre-cargar configuración inicial de rotación con los primeros datos reales de API
                    if (data.lotes.isNotEmpty()) {
                        val primerLote = data.lotes.first()
                        rotacionLote.value    = primerLote.id
                        rotacionOrigen.value  = primerLote.potreroActual
                        rotacionCabezas.value = primerLote.cabezas
                        rotacionCabezasTeoricas.value = primerLote.cabezas
                        rotacionCabezasContadas.value = primerLote.cabezas
                        val primerDestinoLibre = data.potreros.firstOrNull { !it.estaOcupado }
                        if (primerDestinoLibre != null) {
                            rotacionDestino.value = primerDestinoLibre.id
                        }
                    }
                },
                onFailure = { e ->
                    _dashboardV2State.value = UiState.Error(e.message ?: "Error al conectar con la base de datos.")
                }
            )
        }
    }

    // =========================================================================
    // MÉTODOS ENCADENADOS (Recomendación -> Rotación)
    // =========================================================================

    /**
     * Pre-carga el asistente de rotación con los IDs de la recomendación (con valores por defecto ante nulos).
     */
    fun preCargarRotacionDesdeRecomendacion(rec: RecomendacionV2, onNavigateToRotacion: () -> Unit) {
        val loteToUse    = rec.loteRef    ?: rec.accionDatos?.get("lote")?.toString()    ?: "L01"
        val origenToUse  = rec.potreroRef ?: rec.accionDatos?.get("origen")?.toString()  ?: "P04"
        val destinoToUse = rec.potreroSugerido ?: rec.accionDatos?.get("destino")?.toString() ?: "P01"

        rotacionLote.value   = loteToUse
        rotacionOrigen.value = origenToUse
        rotacionDestino.value = destinoToUse

        val dataCargada = (_dashboardV2State.value as? UiState.Success)?.data
        val cabezasReales = dataCargada?.lotes?.firstOrNull { it.id.equals(loteToUse, ignoreCase = true) }?.cabezas
        if (cabezasReales != null) {
            rotacionCabezas.value = cabezasReales
            rotacionCabezasTeoricas.value = cabezasReales
            rotacionCabezasContadas.value = cabezasReales
        }

        onNavigateToRotacion()
    }

    /**
     * Pre-carga el asistente de rotación; sin cabezas indicadas usa las del lote cargado o 110.
     */
    fun preCargarRotacion(
        loteId: String,
        origenPotrero: String,
        destinoPotrero: String,
        cabezas: Int = 0,
        onNavigateToRotacion: () -> Unit
    ) {
        rotacionLote.value   = loteId
        rotacionOrigen.value = origenPotrero
        rotacionDestino.value = destinoPotrero

        val cabezasFinal = if (cabezas > 0) {
            cabezas
        } else {
            val dataCargada = (_dashboardV2State.value as? UiState.Success)?.data
            dataCargada?.lotes?.firstOrNull { it.id.equals(loteId, ignoreCase = true) }?.cabezas ?: 110
        }
        rotacionCabezas.value = cabezasFinal
        rotacionCabezasTeoricas.value = cabezasFinal
        rotacionCabezasContadas.value = cabezasFinal

        onNavigateToRotacion()
    }

    fun ajustarCabezasContadas(delta: Int) {
        val nuevoContado = (rotacionCabezasContadas.value + delta).coerceAtLeast(0)
        rotacionCabezasContadas.value = nuevoContado
        rotacionCabezas.value = nuevoContado
    }

    fun setCabezasContadas(cantidad: Int) {
        val nuevoContado = cantidad.coerceAtLeast(0)
        rotacionCabezasContadas.value = nuevoContado
        rotacionCabezas.value = nuevoContado
    }

    /** Navega a la vista de Registros con el sub-tab y subtipo apropiados. */
    fun prepararRegistroFaltanteExcedente(
        lote: String,
        potrero: String,
        esFaltante: Boolean,
        cantidad: Int,
        onNavigateToRegistros: () -> Unit
    ) {
        registrosTabActiva.value = 0
        if (esFaltante) {
            altasBajasSubTipo.value = 2
            bajaSubTipo.value      = "Faltante por Recoluta"
            bajaLote.value         = lote
            bajaPotrero.value      = potrero
            bajaCantidad.value     = cantidad.toString()
            bajaCausa.value        = "Faltante detectado en recuento de rotación"
        } else {
            altasBajasSubTipo.value = 1
            altaExcLote.value       = lote
            altaExcPotrero.value    = potrero
            altaExcCantidad.value   = cantidad.toString()
            altaExcObs.value        = "Excedente detectado en recuento de rotación"
        }
        onNavigateToRegistros()
    }

    // ── Formulario de rotación V2: setters de la pantalla ──
    fun setRotacionLote(lote: String) {
        rotacionLote.value = lote
        val loteCargado = (_dashboardV2State.value as? UiState.Success)?.data?.lotes?.firstOrNull { it.id.equals(lote, ignoreCase = true) }
        if (loteCargado != null) {
            rotacionOrigen.value = loteCargado.potreroActual
            rotacionCabezasTeoricas.value = loteCargado.cabezas
            rotacionCabezasContadas.value = loteCargado.cabezas
        }
    }

    fun setRotacionDestino(destino: String) { rotacionDestino.value = destino }
    fun setRotacionAlturaSalida(altura: String) { rotacionAlturaSalida.value = altura }
    fun setRotacionAlturaEntrada(altura: String) { rotacionAlturaEntrada.value = altura }
    fun setRotacionObservaciones(obs: String) { rotacionObservaciones.value = obs }

    /** Lleva los faltantes del recuento al formulario de Bajas con el motivo elegido. */
    fun justificarFaltantesRotacion(lote: String, potrero: String?, cantidad: Int, motivo: String, onSuccess: () -> Unit) {
        prepararRegistroFaltanteExcedente(lote, potrero ?: "", true, cantidad) {
            bajaCausa.value = motivo
            onSuccess()
        }
    }

    /*
     * Holds the form state and submit actions for a livestock app's paddock screens: rotating a lot
     * between paddocks, recording a birth, and recording a surplus found in a head count. Each form is
     * a set of public MutableStateFlow fields that the UI writes to. Each ejecutar method reads a
     * snapshot of those fields, builds a request and submits it through the repository in
     * viewModelScope. Progress and outcome go to _operacionResultState. On success the dashboard is
     * refetched; on failure the same request is queued offline.
     * userSession is read only for its current value at submit time, so the responsible user is
     * whoever is logged in when the button is pressed.
     */

    // ==========================================
    // Formularios de Rotación / Traslado 2.0
    // ==========================================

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
            idLote = lote,
            potreroOrigen = origen,
            potreroDestino = destino,
            cabezas = cabezas,
            alturaEntradaCm = alturaEntrada,
            alturaSalidaCm = alturaSalida,
            observaciones = observaciones,
            usuarioApp = responsable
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
                    val offlineItem = OfflinePendingItem(tipo = "movimiento_v2", movV2Req = req)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Rotación guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
                }
            )
        }
    }

    // ==========================================
    // Formularios Dinámicos y Operativos 2.0
    // ==========================================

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
            idLote = lote,
            idPotrero = potreroActual,
            tipoEvento = "Alta - Nacimiento",
            detalle = "Nacimiento $sexo Caravana: $caravana",
            cantidadBajas = 1,
            observaciones = obs,
            fecha = fecha,
            caravana = caravana,
            sexo = sexo,
            caravanaMadre = madre,
            pesoNacimiento = peso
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
                    val offlineItem = OfflinePendingItem(tipo = "evento_v2", eventoV2Req = evReq)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Nacimiento guardado localmente (Offline).")
                }
            )
        }
    }

    fun ejecutarAltaExcedente() {
        val lote = altaExcLote.value.trim()
        // Non-integer text such as "" or "3.5" becomes 1; integers are sent as typed.
        val cantidad = altaExcCantidad.value.toIntOrNull() ?: 1
        val potrero = altaExcPotrero.value.trim()
        val obs = altaExcObs.value.trim()
        // The event date is always the current day; this form has no date field.
        val fechaHoy = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        val evReq = EventoRequestV2(
            idLote = lote,
            idPotrero = potrero,
            tipoEvento = "Alta - Excedente",
            detalle = "Excedente en recuento (+$cantidad cab.)",
            cantidadBajas = cantidad,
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
                    val offlineItem = OfflinePendingItem(tipo = "evento_v2", eventoV2Req = evReq)
                    encolarOffline(offlineItem)
                    _operacionResultState.value = UiState.Success("📱 Excedente guardado localmente (Offline).")
                }
            )
        }
    }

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

    // ----------------------------------------------------
    // V2: FORMULARIOS DE REGISTRO
    // ----------------------------------------------------

    // ----------------------------------------------------
    // BAJA V2
    // ----------------------------------------------------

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
        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Any subtype containing "Faltante" in any letter case maps to "Baja - Faltante";
        // everything else, including the default "Mortandad", maps to "Baja - Mortandad".
        val tipo = if (subTipo.contains("Faltante", ignoreCase = true)) "Baja - Faltante" else "Baja - Mortandad"
        // Example: subtype "Mortandad", cause "Predadores" and quantity 3 give "Mortandad:
        // Predadores (3 cab.)".
        val detalle = "$subTipo: $causa ($cantidad cab.)"

        val req = EventoRequestV2(
            idLote = lote,
            idPotrero = potrero,
            tipoEvento = tipo,
            detalle = detalle,
            cantidadBajas = cantidad,
            costoEstimadoGs = costo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarEventoV2(req)
            if (result.isSuccess) {
                // The message is built locally from the form values, not from the repository
                // response. For example, 3 head on lote "L1" gives "⚠️ Mortandad registrada (-3
                // cab. en L1)". Only the observations field is cleared; the other fields keep
                // their values.
                _operacionResultState.value = UiState.Success("⚠️ $subTipo registrada (-$cantidad cab. en $lote)")
                bajaObs.value = ""
                fetchDashboardV2()
            } else {
                // A failed loss is queued under "evento_v2", the same action tag that the general
                // event form uses, because both send an EventoRequestV2.
                val pending = OfflinePendingItem(
                    tipo = "evento_v2",
                    eventoV2Req = req
                )
                encolarOffline(pending)
                // Queuing offline is reported as Success rather than Error, so the UI treats the
                // entry as accepted.
                _operacionResultState.value = UiState.Success("📱 Baja guardada localmente (Offline).")
            }
        }
    }

    /**
     * Head count falls back to 1 when blank or non-numeric. The weight must parse to more than 0
     * before any network call is made.
     */
    fun ejecutarPesajeV2() {
        val lote = pesajeLote.value.trim()
        val cabezas = pesajeCabezas.value.toIntOrNull() ?: 1
        val pesoNuevo = pesajePesoNuevo.value.toDoubleOrNull() ?: 0.0
        val obs = pesajeObs.value.trim()

        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // A blank, "0" or negative weight such as "-5" stops here with an Error, and Loading is
        // never set.
        if (pesoNuevo <= 0) {
            _operacionResultState.value = UiState.Error("Ingresá un peso válido mayor a 0 kg.")
            return
        }

        val req = PesajeRequestV2(
            idLote = lote,
            cabezasMuestreadas = cabezas,
            pesoPromedioKg = pesoNuevo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarPesajeV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                // Unlike the loss form, the success message here is the string returned by the
                // repository.
                _operacionResultState.value = UiState.Success(respuesta)
                pesajeObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = OfflinePendingItem(
                    tipo = "pesaje_v2",
                    pesajeV2Req = req
                )
                encolarOffline(pending)
                _operacionResultState.value = UiState.Success("📱 Pesaje guardado localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    // ----------------------------------------------------
    // LLUVIA V2
    // ----------------------------------------------------

    /**
     * Example: "12.5" is parsed as 12.5 mm and submitted; a blank or non-numeric value becomes 0.0
     * and is rejected below.
     */
    fun ejecutarLluviaV2() {
        val mm = lluviaMm.value.toDoubleOrNull() ?: 0.0
        val obs = lluviaObs.value.trim()
        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        if (mm <= 0) {
            _operacionResultState.value = UiState.Error("Ingresá los milímetros de lluvia caídos.")
            return
        }

        val req = LluviaRequestV2(
            milimetrosMm = mm,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarLluviaV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                _operacionResultState.value = UiState.Success(respuesta)
                // Both rainfall fields are cleared on success; on the offline path they are kept.
                lluviaMm.value = ""
                lluviaObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = OfflinePendingItem(
                    tipo = "lluvia_v2",
                    lluviaV2Req = req
                )
                encolarOffline(pending)
                _operacionResultState.value = UiState.Success("📱 Lluvia guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    // ----------------------------------------------------
    // EVENTO SANITARIO/SUPLEMENTACION V2
    // ----------------------------------------------------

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

        val fecha = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        if (detalle.isBlank()) {
            _operacionResultState.value = UiState.Error("Ingresá el detalle del evento sanitario o suplementación.")
            return
        }

        // The loss count is sent only when the type is exactly "Baja", and the comparison is
        // case-sensitive. With the default "Sanidad", an eventoBajas value of "5" is still
        // sent as cantidadBajas 0.
        val cantBajas = if (tipo == "Baja") bajas else 0

        val req = EventoRequestV2(
            idLote = lote,
            idPotrero = potrero,
            tipoEvento = tipo,
            detalle = detalle,
            cantidadBajas = cantBajas,
            costoEstimadoGs = costo,
            observaciones = obs,
            fecha = fecha
        )

        viewModelScope.launch {
            _operacionResultState.value = UiState.Loading
            val result = potreroRepository.registrarEventoV2(req)
            if (result.isSuccess) {
                val respuesta = result.getOrThrow()
                _operacionResultState.value = UiState.Success(respuesta)
                // The fields are reset to their initial values; eventoBajas goes back to "0"
                // rather than blank so that it parses to 0 next time.
                eventoDetalle.value = ""
                eventoBajas.value = "0"
                eventoCosto.value = ""
                eventoObs.value = ""
                fetchDashboardV2()
            } else {
                val pending = OfflinePendingItem(
                    tipo = "evento_v2",
                    eventoV2Req = req
                )
                encolarOffline(pending)
                _operacionResultState.value = UiState.Success("📱 Evento guardado localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    /**
     * This sets the shared state back to its initial value, so the next observer does not see the
     * outcome of the previous operation.
     */
    fun limpiarOperacionResult() {
        _operacionResultState.value = UiState.Idle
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

    /*
     * Holds the screen state for connection setup, the rotation plan and cattle moves as
     * MutableStateFlow fields wrapped in UiState, and runs repository calls inside viewModelScope.
     * Each async action sets Loading, then Success or Error, from the Result the repository returns.
     * The plan flow is fetchPlan, which filters the items and preselects lots; then toggle and
     * select-all edit that selection; then executeSelectedPlan sends it and reloads. For moves,
     * fetchDatosMover loads lots and destinations, and selectLote fills the move form from one lot and
     * that loaded data.
     */

    /**
     * Hands the arguments, this ViewModel and onSuccess to guardarConfiguracion inside
     * viewModelScope, so the work is cancelled when the ViewModel is cleared.
     */
    fun guardarConfiguracionEstablecimiento(url: String, pin: String, version: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            guardarConfiguracion(version, url, pin, onSuccess)
        }
    }

    fun testConnection(url: String, token: String) {
        // Trimming comes first so that a trailing space does not fail the blank and suffix checks
        // below.
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) {
            _testConnectionState.value = UiState.Error("Ingresá la URL de Apps Script (debe terminar en /exec).")
            return
        }

        // Validación estricta de URL
        if (!cleanUrl.endsWith("/exec") && !cleanUrl.endsWith("/dev")) {
            _testConnectionState.value = UiState.Error("La URL ingresada no es válida. Debe terminar en /exec (URL de la Aplicación Web). Verificá que no estés copiando el enlace del editor de código o de la planilla.")
            return
        }

        // A blank token is replaced by a fixed default; any other token is trimmed.
        val validToken = if (token.isBlank()) "4567" else token.trim()

        viewModelScope.launch {
            // Loading is set only after local validation passes, so the validation errors above
            // appear without a Loading step.
            _testConnectionState.value = UiState.Loading

            potreroRepository.testConnection(cleanUrl, validToken)
                .fold(
                    onSuccess = { msg ->
                        val resumenDummy = ResumenResponse(
                            kpis = KpisData(
                                totalAnimales = 0
                            ),
                            totalAnimales = 0
                        )
                        _testConnectionState.value = UiState.Success(resumenDummy)
                    },
                    onFailure = { errorV2 ->
                        // Si falla la conexión V2, se prueba con la V1
                        potreroRepository.testConnectionV1(cleanUrl, validToken)
                            .fold(
                                onSuccess = { respuestaV1 ->
                                    _testConnectionState.value = UiState.Success(respuestaV1)
                                },
                                onFailure = { errorV1 ->
                                    val finalMsg = errorV2.message ?: errorV1.message ?: "Error al conectar."
                                    _testConnectionState.value = UiState.Error(finalMsg)
                                }
                            )
                    }
                )
        }
    }

    /**
     * Like guardarConfiguracionEstablecimiento, this only forwards its arguments and this
     * ViewModel to saveConfigBody in viewModelScope.
     */
    fun saveConfig(url: String, token: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            saveConfigBody(token, url, onSuccess)
        }
    }




    // ── Plan Maestro ──────────────────────────────────────────────────

    fun fetchPlan() {
        viewModelScope.launch {
            _planState.value = UiState.Loading
            potreroRepository.getPlan().fold(
                onSuccess = { items ->
                    val filtered = items.filter {
                        // Keeps an item if aviso equals ROTAR in any letter case, or if it has at
                        // least 14 days. For example, "rotar" with 10 days stays, an empty aviso
                        // with 14 days stays, and "OK" with 13 days is dropped.
                        it.aviso.equals("ROTAR", ignoreCase = true) || it.dias >= 14
                    }
                    _planState.value = UiState.Success(filtered)
                    // Auto-select todos los lotes con destino para rotar
                    val allWithDestino = filtered
                        .filter { !it.destino.isBlank() }
                        .map { it.lote }
                        .toSet()
                    _selectedLotsForPlan.value = allWithDestino
                },
                onFailure = { err ->
                    _planState.value = UiState.Error(err.message ?: "Error al cargar rotaciones.")
                }
            )
        }
    }

    /**
     * Builds a new set instead of changing the current one, because StateFlow emits only when the
     * new value is unequal to the old one.
     */
    fun toggleLotSelection(lote: String) {
        val current = _selectedLotsForPlan.value.toMutableSet()
        if (current.contains(lote)) current.remove(lote) else current.add(lote)
        _selectedLotsForPlan.value = current
    }

    /**
     * Works as a toggle. If every lot with a destination is already selected, it clears the whole
     * selection; otherwise it replaces it. An empty list clears the selection, since containsAll
     * of an empty set is true.
     */
    fun selectAllPlanLots(items: List<PlanItem>) {
        val allWithDestino = items.filter { !it.destino.isBlank() }.map { it.lote }.toSet()
        if (_selectedLotsForPlan.value.containsAll(allWithDestino)) {
            _selectedLotsForPlan.value = emptySet()
        } else {
            _selectedLotsForPlan.value = allWithDestino
        }
    }

    fun selectAllPlanLots(selectAll: Boolean) {
        // When the plan is not in Success, items is empty, so both branches end with an empty
        // selection.
        val items = (_planState.value as? UiState.Success)?.data ?: emptyList()
        if (selectAll) {
            _selectedLotsForPlan.value = items.filter { !it.destino.isBlank() }.map { it.lote }.toSet()
        } else {
            _selectedLotsForPlan.value = emptySet()
        }
    }

    fun executeSelectedPlan(items: List<PlanItem>? = null) {
        // Uses the given items, or else the loaded plan; it returns quietly when neither exists.
        val sourceItems = items ?: (_planState.value as? UiState.Success)?.data ?: return
        val selected = _selectedLotsForPlan.value
        // Selected lots whose destino is blank are left out.
        val toExecute = sourceItems
            .filter { selected.contains(it.lote) && !it.destino.isBlank() }
            .map { PlanExecutionItem(lote = it.lote, destino = it.destino) }

        // Nothing is launched, so _executePlanState keeps its previous value.
        if (toExecute.isEmpty()) return

        viewModelScope.launch {
            _executePlanState.value = UiState.Loading
            potreroRepository.executePlan(toExecute).fold(
                onSuccess = { result ->
                    _executePlanState.value = UiState.Success(result)
                    fetchPlan() // Refrescar la lista
                    fetchDashboardV2()
                },
                onFailure = { err ->
                    _executePlanState.value = UiState.Error(err.message ?: "Error al ejecutar rotación.")
                }
            )
        }
    }

    fun fetchDatosMover() {
        viewModelScope.launch {
            _datosMoverState.value = UiState.Loading
            potreroRepository.getDatosMover().fold(
                onSuccess = { data ->
                    _datosMoverState.value = UiState.Success(data)
                },
                onFailure = { err ->
                    _datosMoverState.value = UiState.Error(err.message ?: "Error al consultar planilla.")
                }
            )
        }
    }

    /**
     * Both counts start at the lot's cant, so the counted number begins equal to the expected one.
     */
    fun selectLote(lote: LoteMover, data: DatosMoverResponse) {
        selectedLote.value = lote
        cabezasTeoricas.value = lote.cant
        recuentoContado.value = lote.cant
        // Weight is cut to whole units: 412.7 becomes "412", and zero or negative becomes "400".
        pesoMedioInput.value = if (lote.peso > 0) lote.peso.toInt().toString() else "400"
        tipoFaltante.value = "ninguno"
        detalleRecoluta.value = ""
        detalleIngreso.value = ""
        obsInput.value = ""

        if (lote.sugerida.isNotBlank()) {
            // If the suggested id is not among the loaded destinations, a DestinoMover is built
            // with an empty potrero and estado "SUGERIDA", so the suggestion is still selected.
            val foundDest = data.destinos.find { it.id == lote.sugerida }
            selectedDestino.value = foundDest
                ?: DestinoMover(id = lote.sugerida, potrero = "", estado = "SUGERIDA")
        } else {
            // With no suggestion, the first loaded destination is chosen, or null when the list is
            // empty.
            if (data.destinos.isNotEmpty()) {
                selectedDestino.value = data.destinos.first()
            } else {
                selectedDestino.value = null
            }
        }
    }

    /*
     * Holds the pasture-move form state and turns it into a move request, sent through
     * `PotreroRepository` or queued offline when the send fails. `prepareMoveFromPlan` or
     * `onLoteSelected` fill the lot and head counts. The count setters keep `tipoFaltante` in line
     * with the gap between counted and planned heads. `submitMove` checks the form, builds the reason
     * text and a `MoverLoteRequest`, and logs every attempt to the local history. `fetchResumen` loads
     * the rotation summary and merges the server's movements into that history.
     */
    // This section holds one part of the PotreroViewModel class: the code that prepares and
    // submits a pasture move, updates the move inputs and counts, and loads the summary.
    // Members declared in other parts that this code uses:
    //   fun fetchPlan()
    //   fun fetchDatosMover()
    //   fun selectLote(lote: LoteMover, data: DatosMoverResponse)
    //   private suspend fun combinarHistorialServidor(srvMovs: List<MovimientoResumen>)
    //   private suspend fun encolarOffline(item: OfflinePendingItem)
    //   private fun getTodayDateString(): String
    /**
     * Preparar el siguiente paso desde una sugerencia del plan rotacional.
     * Pre-carga todos los datos del plan para que el campero solo tenga
     * que confirmar los detalles (cantidad, destino).
     */
    fun prepareMoveFromPlan(planItem: PlanItem, onReady: () -> Unit) {
        // Both dates start as today; the user can change them through the date setters before
        // submitting.
        val today = getTodayDateString()
        fechaSalida.value   = today
        fechaEntrada.value  = today

        // 1. Usar 'desde' como ubicación salvo que parezca una fecha; si no, el potrero
        val ubicReal = planItem.desde.takeIf { it.isNotBlank() && !it.contains("/") && !it.contains("-20") }
            ?: planItem.potrero.takeIf { it.isNotBlank() }
            ?: planItem.desde

        // The plan row becomes a `LoteMover` with status "ROTAR". Its `ubic` is the resolved
        // location, so `submitMove` sends it as `origenAnterior`.
        val initialFrom = LoteMover(
            lote  = planItem.lote,
            ubic  = ubicReal,           // ← ubicación real del campo
            cat   = planItem.cat,
            cant  = planItem.animales,
            peso  = planItem.peso,
            diasRaw = planItem.dias,
            estado = "ROTAR",
            sugerida = planItem.destino    // destino = a dónde va
        )

        selectedLote.value      = initialFrom
        cabezasTeoricas.value   = planItem.animales
        recuentoContado.value   = planItem.animales
        // A positive plan weight is cut to a whole number, so 412.7 becomes "412". A weight of
        // zero or less falls back to "400".
        pesoMedioInput.value    = if (planItem.peso > 0) planItem.peso.toInt().toString() else "400"
        // Clearing the shortfall fields here stops values from an earlier move from leaking into
        // this one, since planned and counted heads start out equal.
        tipoFaltante.value      = "ninguno"
        detalleRecoluta.value   = ""
        detalleIngreso.value    = ""
        obsInput.value          = ""

        // Pre-cargar el destino al tenerlo listo
        if (planItem.destino.isNotBlank()) {
            // The destination is replaced only when the plan names one; otherwise any destination
            // chosen earlier stays selected.
            selectedDestino.value = DestinoMover(
                id    = planItem.destino,
                potrero = planItem.destino,
                estado = "SUGERIDA"
            )
        }

        // `onReady` runs synchronously after all state is set, so the caller can navigate knowing
        // the form is already filled.
        onReady()
    }

    fun onLoteSelected(lote: LoteMover) {
        // When the move data has loaded successfully, `selectLote` handles the selection with that
        // data. Otherwise only the lot and both counts are set from `lote.cant`, and
        // `tipoFaltante` is left unchanged.
        val currentData = (_datosMoverState.value as? UiState.Success)?.data
        if (currentData != null) {
            selectLote(lote, currentData)
        } else {
            selectedLote.value = lote
            cabezasTeoricas.value = lote.cant
            recuentoContado.value = lote.cant
        }
    }

    fun setDestino(dest: DestinoMover?) {
        selectedDestino.value = dest
    }
    fun onDestinoSelected(dest: DestinoMover) {
        selectedDestino.value = dest
    }

    fun setFechaSalida(f: String) { fechaSalida.value = f }
    fun onFechaSalidaChanged(f: String) { fechaSalida.value = f }
    fun setFechaEntrada(f: String) { fechaEntrada.value = f }
    fun onFechaEntradaChanged(f: String) { fechaEntrada.value = f }

    fun setRecuento(nuevo: Int) {
        // Negative input is clamped, so `adjustRecuento(-1)` at 0 keeps the count at 0. The type
        // is then recalculated from the stored value.
        recuentoContado.value = nuevo.coerceAtLeast(0)
        autoCalcularTipoFaltante(recuentoContado.value, cabezasTeoricas.value)
    }
    fun adjustRecuento(delta: Int) {
        setRecuento(recuentoContado.value + delta)
    }
    fun onRecuentoContadoChanged(nuevo: Int) {
        setRecuento(nuevo)
    }
    fun resetRecuentoToTeoricas() {
        // Sets the count directly instead of going through `setRecuento`, and forces "ninguno"
        // because counted now equals planned.
        recuentoContado.value = cabezasTeoricas.value
        tipoFaltante.value = "ninguno"
    }

    /**
     * A deficit keeps a "recoluta" or "mortandad" choice the user already made and turns only
     * "ninguno" or "ingreso" into "recoluta". For example, with 50 planned, counting 48 leaves
     * "mortandad" as it is. A surplus always becomes "ingreso".
     */
    private fun autoCalcularTipoFaltante(contado: Int, teoricas: Int) {
        if (contado == teoricas) {
            tipoFaltante.value = "ninguno"
        } else if (contado < teoricas) {
            // Déficit: Se contaron menos cabezas de las planificadas.
            // Si el tipo de faltante era 'ninguno' o 'ingreso', lo pasamos a 'recoluta'
            if (tipoFaltante.value == "ninguno" || tipoFaltante.value == "ingreso") {
                tipoFaltante.value = "recoluta"
            }
        } else {
            // Excedente: Se contaron más cabezas de las planificadas
            tipoFaltante.value = "ingreso"
        }
    }

    /**
     * These setters store the value as given, with no check against the counts, so `submitMove`
     * decides the reason from the counts first.
     */
    fun setTipoFaltante(tipo: String) { tipoFaltante.value = tipo }
    fun setCausaMortandad(causa: String) { causaMortandad.value = causa }
    fun setDetalleRecoluta(det: String) { detalleRecoluta.value = det }
    fun setDetalleIngreso(det: String) { detalleIngreso.value = det }

    fun setPesoMedio(p: String) { pesoMedioInput.value = p }
    fun setObs(o: String) { obsInput.value = o }

    fun resetMoveResult() {
        _moveResultState.value = UiState.Idle
    }

    // ── Ejecución del Movimiento (con Offline-Compatibility) ────────────────────
    fun submitMove() {
        val lote = selectedLote.value
        // Checks run in order: the lot first, then the destination. Each failure posts an Error
        // and sends nothing.
        if (lote == null) {
            _moveResultState.value = UiState.Error("Seleccioná un lote para rotar.")
            return
        }
        val destId = selectedDestino.value?.id ?: ""
        if (destId.isBlank()) {
            _moveResultState.value = UiState.Error("Seleccioná el potrero o parcela de destino.")
            return
        }

        // Blank or whitespace-only dates fall back to today's date string.
        val fs = fechaSalida.value.trim().ifBlank { getTodayDateString() }
        val fe = fechaEntrada.value.trim().ifBlank { getTodayDateString() }
        val teoricas = cabezasTeoricas.value
        val contado = recuentoContado.value

        // At most one of these two values is positive. With 50 planned and 47 counted, the deficit
        // is 3 and the surplus is 0. With 52 counted, the surplus is 2.
        val faltanMorir = (teoricas - contado).coerceAtLeast(0)
        val faltanRecoluta = (contado - teoricas).coerceAtLeast(0)

        val tipoElegido = tipoFaltante.value
        val motivo: String
        val detalle: String

        // The reason comes from the counts first and `tipoFaltante` second. Equal counts always
        // give "Rotación de potrero", even if a shortfall type was set. A deficit reads as
        // mortality only when the type is "mortandad"; any other type is treated as stragglers.
        when {
            faltanMorir > 0 -> {
                if (tipoElegido == "mortandad") {
                    motivo = "Mortandad: ${causaMortandad.value}"
                    detalle = "$faltanMorir bajas registradas por ${causaMortandad.value}"
                } else {
                    motivo = "Recoluta: ${detalleRecoluta.value.ifBlank { "Rezagados en monte" }}"
                    detalle = "$faltanMorir animales rezagados"
                }
            }
            faltanRecoluta > 0 -> {
                motivo = "Ingreso / Traspaso"
                // A surplus of 2 with no entered detail gives "+2 cabezas adicionales integradas
                // al lote".
                detalle = detalleIngreso.value.ifBlank { "+$faltanRecoluta cabezas adicionales integradas al lote" }
            }
            else -> {
                motivo = "Rotación de potrero"
                detalle = ""
            }
        }

        // `pesoMedio` tries the typed weight first, then the lot weight if it is positive, then
        // 400.0. Typed text that does not parse, such as "abc", falls back to the lot weight.
        val request = MoverLoteRequest(
            lote = lote.lote,
            destino = destId,
            origenAnterior = lote.ubic,
            fechaSalida = fs,
            fechaEntrada = fe,
            fecha = fe,
            categoria = lote.cat,
            pesoMedio = pesoMedioInput.value.toDoubleOrNull() ?: lote.peso.takeIf { it > 0.0 } ?: 400.0,
            cabezasAnteriores = teoricas,
            recuentoReal = contado,
            stock = contado.toString(),
            tipoFaltante = tipoElegido,
            causaMortandad = if (tipoElegido == "mortandad") causaMortandad.value else null,
            motivo = motivo,
            explic = detalle,
            obs = obsInput.value.ifBlank { null }
        )

        // The display time comes from the device clock in the default locale when the user
        // submits, not when the request finishes. It is paired with the arrival date for the
        // history entry.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val fechaMostrar = "$fe $timeStr"
        val loteMostrar = "${lote.lote} — ${lote.cat} ($contado cab.)"
        val motivoMostrar = "$motivo (Destino: $destId)"

        viewModelScope.launch {
            // Loading is shown while `moveLote` runs inside `viewModelScope`, so the work stops if
            // the ViewModel is cleared.
            _moveResultState.value = UiState.Loading
            val result = potreroRepository.moveLote(request)
            if (result.isSuccess) {
                // The success text from the server is shown. The entry is logged as synced, and
                // then the move data, plan and summary are reloaded.
                _moveResultState.value = UiState.Success(result.getOrThrow())
                // Guardar en el log local del dispositivo
                guardarMovimientoLocal(
                    MovimientoResumen(
                        fecha = fechaMostrar,
                        lote = loteMostrar,
                        antes = teoricas,
                        nuevo = contado,
                        motivo = motivoMostrar,
                        sinc = true
                    )
                )
                // Refrescar datos de mover, plan y resumen en segundo plano
                fetchDatosMover()
                // These refresh calls are made one after another without waiting for each other's
                // results.
                fetchPlan()
                // `fetchResumen` starts its own coroutine, so this call returns at once.
                fetchResumen()
            } else {
                // Fallback offline push
                encolarOffline(
                    OfflinePendingItem(
                        tipo = "movimiento",
                        moverLoteReq = request
                    )
                )
                // Guardar localmente marcado como NO SINC
                guardarMovimientoLocal(
                    MovimientoResumen(
                        fecha = fechaMostrar,
                        lote = loteMostrar,
                        antes = teoricas,
                        nuevo = contado,
                        motivo = motivoMostrar,
                        sinc = false
                    )
                )
                // Any failed result, whatever its cause, is queued and logged as unsynced, and the
                // screen still gets Success with an offline notice rather than an Error.
                _moveResultState.value = UiState.Success("📱 Movimiento guardado localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
            }
        }
    }

    // ── Resumen rápido de rotación ───────────
    fun fetchResumen() {
        viewModelScope.launch {
            _resumenState.value = UiState.Loading
            // Loading is replaced by Success or by Error, using a fixed message when the exception
            // has no message.
            val result = potreroRepository.getResumen()
            if (result.isSuccess) {
                val data = result.getOrThrow()
                _resumenState.value = UiState.Success(data)
                // Combinar los movimientos del servidor con el historial local si los hay
                if (data.movimientos.isNotEmpty()) {
                    // The server's movements are merged into the local history only when the
                    // server returns some; an empty list leaves the history unchanged.
                    combinarHistorialServidor(data.movimientos)
                }
            } else {
                _resumenState.value = UiState.Error(result.exceptionOrNull()?.message ?: "Error al consultar indicadores.")
            }
        }
    }

    private suspend fun guardarMovimientoLocal(mov: MovimientoResumen) {
        // The entry is added to a copy of the list at index 0, so the newest move comes first. The
        // new list is then written to the StateFlow and saved whole to preferences.
        val current = _historialMovimientos.value.toMutableList()
        current.add(0, mov)
        _historialMovimientos.value = current
        preferencesRepository.saveLocalMovements(current)
    }

    /*
     * Keeps rainfall records and movement history in StateFlows, merging what the server returns with
     * local records not yet synced (sinc = false) and saving each merge through PreferencesRepository.
     * Registering or editing rainfall first calls PotreroRepository. On success it reloads the list
     * through fetchLluvias. On failure it queues an OfflinePendingItem and updates local state so the
     * screen still shows the change. _registrarLluviaResult reports the outcome of each operation
     * separately from the list state.
     * ViewModel central que administra la lógica de negocio y estados de la pantalla,
     * usando Estados UI completos (Loading/Success/Error).
     */

    /**
     * Helper reactivo que combina los datos del servidor / Google Sheets
     * con los registros locales que todavía están offline (sinc = false),
     * guardando el resultado en el caché.
     */
    private suspend fun combinarHistorialServidor(srvMovs: List<MovimientoResumen>) {
        // Only pending entries survive. Previously synced local entries are dropped because the
        // server list supplies them again.
        val localPending = preferencesRepository.getLocalMovements().filter { !it.sinc }
        // Pending entries go first, followed by every server entry marked sinc = true. For
        // example, 2 pending plus 5 from the server gives 7 entries.
        val merged = localPending + srvMovs.map { it.copy(sinc = true) }
        _historialMovimientos.value = merged
        // Persisting the merge means the next call's filter again keeps only the entries still
        // marked unsynced.
        preferencesRepository.saveLocalMovements(merged)
    }

    /**
     * Consulta historial de lluvia en Google Sheets con merge offline
     */
    fun fetchLluvias() {
        viewModelScope.launch {
            // Reset on every call, so a refresh briefly hides the previous list.
            _lluviasState.value = UiState.Loading
            val result = potreroRepository.getLluvias()
            // Pending rows are compared with the server rows to avoid duplicates. The potrero is
            // compared without case and the millimetres within 0.01. A pending 12.5 mm against a
            // server 12.505 mm differs by 0.005 and is dropped. Against 12.52 mm it is kept.
            result.fold(
                onSuccess = { srvLluvias ->
                    // Combinar con lluvias pendientes locales
                    val localPending = preferencesRepository.getLocalLluvias().filter { !it.sinc }
                    // Evitar duplicados si los registros pendientes ya se sincronizaron exitosamente en el servidor
                    val dontDup = localPending.filter { pLoc ->
                        srvLluvias.none { pSrv ->
                            pSrv.fecha == pLoc.fecha && pSrv.potrero.equals(pLoc.potrero, ignoreCase = true) &&
                                    abs(pSrv.milimetros - pLoc.milimetros) < 0.01
                        }
                    }
                    
                    val combined = (dontDup + srvLluvias.map { it.copy(sinc = true) })
                    _lluviasState.value = UiState.Success(combined)
                    preferencesRepository.saveLocalLluvias(combined)
                },
                onFailure = { e ->
                    val cached = preferencesRepository.getLocalLluvias()
                    if (cached.isNotEmpty()) {
                        // With the network down, the cached list (synced and pending alike) is
                        // shown as Success, so no error appears.
                        _lluviasState.value = UiState.Success(cached)
                    } else {
                        // An error is reported only when there is no cache at all.
                        _lluviasState.value = UiState.Error(e.message ?: "Sin datos de lluvia.")
                    }
                }
            )
        }
    }

    /**
     * Registra lluvia en Google Sheets o guarda en caché offline
     */
    fun registrarLluvia(fecha: String, mm: Double, potrero: String, obs: String) {
        // A blank or whitespace-only date becomes today's date. A blank potrero becomes "Casco
        // Central".
        val f = fecha.trim().ifBlank { getTodayDateString() }
        val p = potrero.trim().ifBlank { "Casco Central" }
        
        val req = RegistrarLluviaRequest(f, mm, p, obs)
        // Built before launch with sinc = false, so it is the version stored if the server call
        // fails.
        val newLluvia = LluviaItem(f, mm, p, obs, sinc = false)

        viewModelScope.launch {
            _registrarLluviaResult.value = UiState.Loading
            val res = potreroRepository.registrarLluvia(req)
            // Both branches end in Success. On failure the message says the record was stored
            // offline, and the record is also queued for later sending.
            res.fold(
                onSuccess = {
                    _registrarLluviaResult.value = UiState.Success("🌧️ Lluvia de ${mm} mm guardada en Google Sheets")
                    // Recargar lluvias del servidor
                    fetchLluvias()
                },
                onFailure = {
                    // Guardar en cola offline
                    encolarOffline(
                        OfflinePendingItem(
                            tipo = "lluvia",
                            lluviaReq = req
                        )
                    )
                    // Guardado inmediato local
                    guardarLluviaLocal(newLluvia.copy(sinc = false))
                    _registrarLluviaResult.value = UiState.Success("📱 Lluvia guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
                }
            )
        }
    }

    /**
     * Edita un registro de lluvia ya existente, soportando modo offline de forma transparente.
     */
    fun editarLluvia(original: LluviaItem, fechaNueva: String, mmNuevo: Double, potreroNuevo: String, obsNueva: String) {
        // Blank date or potrero keeps the original value. mmNuevo and obsNueva are always taken as
        // given.
        val f = fechaNueva.trim().ifBlank { original.fecha }
        val p = potreroNuevo.trim().ifBlank { original.potrero }

        // Carries the original date, mm and potrero so the server can find the row to change. The
        // original observation is not sent.
        val req = EditarLluviaRequest(
            fechaOriginal = original.fecha,
            milimetrosOriginal = original.milimetros,
            potreroOriginal = original.potrero,
            fecha = f,
            milimetros = mmNuevo,
            potrero = p,
            observaciones = obsNueva
        )

        viewModelScope.launch {
            _registrarLluviaResult.value = UiState.Loading
            val res = potreroRepository.editarLluvia(req)
            res.fold(
                onSuccess = {
                    _registrarLluviaResult.value = UiState.Success("✏️ Registro de lluvia actualizado en Google Sheets")
                    fetchLluvias()
                },
                onFailure = {
                    // Encolar la edición offline para procesarse después
                    encolarOffline(
                        OfflinePendingItem(
                            tipo = "editar_lluvia",
                            editarLluviaReq = req
                        )
                    )
                    
                    // Optimistamente actualizar localmente la lista ("local-first")
                    val currentListState = _lluviasState.value
                    val currentLluvias = if (currentListState is UiState.Success) currentListState.data else emptyList()
                    val newList = currentLluvias.map { item ->
                        if (item == original || (item.fecha == original.fecha && item.potrero == original.potrero && abs(item.milimetros - original.milimetros) < 0.01)) {
                            // Replaces an item equal to the original, or one with the same date,
                            // the same potrero (case-sensitive here) and mm within 0.01. Every
                            // match is replaced and marked unsynced.
                            LluviaItem(f, mmNuevo, p, obsNueva, sinc = false)
                        } else {
                            // Non-matching entries are kept as they are.
                            item
                        }
                    }
                    _lluviasState.value = UiState.Success(newList)
                    preferencesRepository.saveLocalLluvias(newList)
                    
                    _registrarLluviaResult.value = UiState.Success("📱 Edición guardada localmente (Offline). Tocá 'Actualizar' cuando tengas señal.")
                }
            )
        }
    }

    /*
     * Keeps screen state for rain records, movement history and the count of pending offline
     * operations in StateFlows, and persists copies through the preferences repository. Local rain
     * saves add to the shown list and write it back. Offline operations are appended to a stored queue
     * whose size drives the pending counter. Syncing replays that queue through the potrero repository
     * and keeps only the failures. When nothing is left, it marks local movements and rains as synced,
     * then refreshes every screen.
     * Resets the rain-registration result, saves rain and offline items locally,
     * syncs the offline queue with the server and refreshes all screens.
     */

    fun resetLluviaResult() { _registrarLluviaResult.value = UiState.Idle }

    private suspend fun guardarLluviaLocal(lluv: LluviaItem) {
        // Any non-Success state starts from an empty list, so the stored rain list is then
        // overwritten with just the new item.
        val actuales = (_lluviasState.value as? UiState.Success)?.data?.toMutableList() ?: mutableListOf()
        // Index 0 keeps the newest rain first.
        actuales.add(0, lluv)
        _lluviasState.value = UiState.Success(actuales)
        preferencesRepository.saveLocalLluvias(actuales)
    }

    private suspend fun encolarOffline(item: OfflinePendingItem) {
        // The queue is re-read from preferences on every call, so items stored earlier are kept
        // and the counter matches the stored size.
        val cola = preferencesRepository.getOfflineQueue().toMutableList()
        cola.add(item)
        preferencesRepository.saveOfflineQueue(cola)
        _pendingCount.value = cola.size
    }

    fun syncPendingAndRefresh() {
        viewModelScope.launch {
            val queue = preferencesRepository.getOfflineQueue()
            // With an empty queue, nothing is replayed and no synced flags change; only the
            // refresh runs.
            if (queue.isEmpty()) { refreshAll(); return@launch }

            // Items whose request fails stay queued; items without a request are dropped
            val remaining = mutableListOf<OfflinePendingItem>()
            // Items are sent one after another in queue order; a failure does not stop later
            // items, and the failures keep their relative order.
            for (item in queue) {
                // Items whose tipo matches none of these branches are neither sent nor kept.
                when (item.tipo) {
                    "movimiento" -> { val r = item.moverLoteReq; if (r != null && potreroRepository.moveLote(r).isFailure) remaining.add(item) }
                    "lluvia"     -> { val r = item.lluviaReq;   if (r != null && potreroRepository.registrarLluvia(r).isFailure) remaining.add(item) }
                    "editar_lluvia" -> { val r = item.editarLluviaReq; if (r != null && potreroRepository.editarLluvia(r).isFailure) remaining.add(item) }
                    "evento_v2"      -> { val r = item.eventoV2Req;  if (r != null && potreroRepository.registrarEventoV2(r).isFailure) remaining.add(item) }
                    "movimiento_v2"  -> { val r = item.movV2Req;     if (r != null && potreroRepository.registrarMovimientoV2(r).isFailure) remaining.add(item) }
                    "pesaje_v2"      -> { val r = item.pesajeV2Req;  if (r != null && potreroRepository.registrarPesajeV2(r).isFailure) remaining.add(item) }
                    "lluvia_v2"      -> { val r = item.lluviaV2Req;  if (r != null && potreroRepository.registrarLluviaV2(r).isFailure) remaining.add(item) }
                }
            }

            // Example: three queued items with one failure leave a stored queue of one and a
            // pending count of one.
            preferencesRepository.saveOfflineQueue(remaining)
            _pendingCount.value = remaining.size

            // Even one failed item leaves every local movement and rain unflagged, including those
            // that were just sent.
            if (remaining.isEmpty()) {
                val movsSincronizados = preferencesRepository.getLocalMovements().map { it.copy(sinc = true) }
                preferencesRepository.saveLocalMovements(movsSincronizados)
                _historialMovimientos.value = movsSincronizados

                val lluviasSincronizadas = preferencesRepository.getLocalLluvias().map { it.copy(sinc = true) }
                preferencesRepository.saveLocalLluvias(lluviasSincronizadas)
                _lluviasState.value = UiState.Success(lluviasSincronizadas)
            }

            refreshAll()
        }
    }

    fun refreshAll() {
        fetchDashboardV2()
        fetchPlan()
        fetchDatosMover()
        fetchResumen()
        fetchLluvias()
    }

    /**
     * Today's date as zero-padded day/month/four-digit year in the device's default locale.
     */
    private fun getTodayDateString(): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())
}
