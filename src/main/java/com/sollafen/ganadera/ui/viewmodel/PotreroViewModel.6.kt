/*
 * Holds the pasture-move form state and turns it into a move request, sent through
 * `PotreroRepository` or queued offline when the send fails. `prepareMoveFromPlan` or
 * `onLoteSelected` fill the lot and head counts. The count setters keep `tipoFaltante` in line
 * with the gap between counted and planned heads. `submitMove` checks the form, builds the reason
 * text and a `MoverLoteRequest`, and logs every attempt to the local history. `fetchResumen` loads
 * the rotation summary and merges the server's movements into that history.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.DatosMoverResponse
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.data.api.MoverLoteRequest
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.OfflinePendingItem
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds one part of the PotreroViewModel class: the code that prepares and
// submits a pasture move, updates the move inputs and counts, and loads the summary.
// Members declared in other parts that this code uses:
//   fun fetchPlan()
//   fun fetchDatosMover()
//   fun selectLote(lote: LoteMover, data: DatosMoverResponse)
//   private suspend fun combinarHistorialServidor(srvMovs: List<MovimientoResumen>)
//   private suspend fun encolarOffline(item: OfflinePendingItem)
//   private fun getTodayDateString(): String
class PotreroViewModel(
    private val potreroRepository: PotreroRepository = PotreroRepository(),
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {

    // ── Estados de red/UI ─────────────────────────────────
    private val _datosMoverState    = MutableStateFlow<UiState<DatosMoverResponse>>(UiState.Idle)
    /**
     * Result of the latest move submission; `submitMove` sets it and `resetMoveResult` returns it
     * to Idle so the screen can react to the next result.
     */
    private val _moveResultState    = MutableStateFlow<UiState<String>>(UiState.Idle)
    private val _resumenState       = MutableStateFlow<UiState<ResumenResponse>>(UiState.Idle)
    // ── Datos del formulario de movimiento ────────────────
    private val selectedLote        = MutableStateFlow<LoteMover?>(null)
    private val selectedDestino     = MutableStateFlow<DestinoMover?>(null)
    private val fechaSalida         = MutableStateFlow("")
    private val fechaEntrada        = MutableStateFlow("")
    /**
     * Planned head count for the selected lot; `submitMove` compares it with `recuentoContado` to
     * work out the shortfall or surplus.
     */
    private val cabezasTeoricas     = MutableStateFlow(0)
    /**
     * Heads actually counted; `setRecuento` keeps this at zero or above.
     */
    private val recuentoContado     = MutableStateFlow(0)
    private val tipoFaltante        = MutableStateFlow("ninguno") // "ninguno", "recoluta", "ingreso", "mortandad"
    /**
     * Default cause; it is used only when `tipoFaltante` is "mortandad" and `prepareMoveFromPlan`
     * never resets it.
     */
    private val causaMortandad      = MutableStateFlow("Clima extremo (frío/lluvia)")
    private val detalleRecoluta     = MutableStateFlow("")
    private val detalleIngreso      = MutableStateFlow("")
    private val pesoMedioInput      = MutableStateFlow("")
    private val obsInput            = MutableStateFlow("")

    // Historial de movimientos guardados localmente en el tel (sync después)
    private val _historialMovimientos = MutableStateFlow<List<MovimientoResumen>>(emptyList())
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
        // location, so `submitMove` sends it as `ubic_origen`.
        val initialFrom = LoteMover(
            lote  = planItem.lote,
            ubic  = ubicReal,           // ← ubicación real del campo
            cat   = planItem.cat,
            cant  = planItem.animales,
            peso  = planItem.peso,
            dias  = planItem.dias,
            estado = "ROTAR",
            dest  = planItem.destino    // destino = a dónde va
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
                label = planItem.potrero,
                match = "SUGERIDA"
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

        val t_falt = tipoFaltante.value
        val motivo: String
        val detalle: String

        // The reason comes from the counts first and `tipoFaltante` second. Equal counts always
        // give "Rotación de potrero", even if a shortfall type was set. A deficit reads as
        // mortality only when the type is "mortandad"; any other type is treated as stragglers.
        when {
            faltanMorir > 0 -> {
                if (t_falt == "mortandad") {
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

        // `peso_medio` tries the typed weight first, then the lot weight if it is positive, then
        // 400.0. Typed text that does not parse, such as "abc", falls back to the lot weight.
        val request = MoverLoteRequest(
            lote = lote.lote,
            destino = destId,
            ubic_origen = lote.ubic,
            fecha_salida = fs,
            fecha_entrada = fe,
            fecha_traslado = fe,
            cat = lote.cat,
            peso_medio = pesoMedioInput.value.toDoubleOrNull() ?: lote.peso.takeIf { it > 0.0 } ?: 400.0,
            cant_teorica = teoricas,
            cant_contada = contado,
            faltan = contado.toString(),
            tipo_faltante = t_falt,
            causa_mortandad = if (t_falt == "mortandad") causaMortandad.value else null,
            motivo = motivo,
            detalle = detalle,
            obs = obsInput.value.ifBlank { null }
        )

        // The display time comes from the device clock in the default locale when the user
        // submits, not when the request finishes. It is paired with the arrival date for the
        // history entry.
        val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val fechaMostrar = "$fe $timeStr"
        val loteMostra = "${lote.lote} — ${lote.cat} ($contado cab.)"
        val subMotivoMostra = "$motivo (Destino: $destId)"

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
                        lote = loteMostra,
                        teoricas = teoricas,
                        contado = contado,
                        motivoResumen = subMotivoMostra,
                        sincronizado = true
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
                        type = "movimiento",
                        movimiento = request
                    )
                )
                // Guardar localmente marcado como NO SINC
                guardarMovimientoLocal(
                    MovimientoResumen(
                        fecha = fechaMostrar,
                        lote = loteMostra,
                        teoricas = teoricas,
                        contado = contado,
                        motivoResumen = subMotivoMostra,
                        sincronizado = false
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
}
