/*
 * Holds the screen state for connection setup, the rotation plan and cattle moves as
 * MutableStateFlow fields wrapped in UiState, and runs repository calls inside viewModelScope.
 * Each async action sets Loading, then Success or Error, from the Result the repository returns.
 * The plan flow is fetchPlan, which filters the items and preselects lots; then toggle and
 * select-all edit that selection; then executeSelectedPlan sends it and reloads. For moves,
 * fetchDatosMover loads lots and destinations, and selectLote fills the move form from one lot and
 * that loaded data.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.DatosMoverResponse
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.KpisData
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.data.api.PlanExecutionItem
import com.sollafen.ganadera.data.api.PlanExecutionResult
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.PotreroRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class PotreroViewModel(
    private val potreroRepository: PotreroRepository
) : ViewModel() {

    // Test Conexión
    internal val _testConnectionState = MutableStateFlow<UiState<ResumenResponse>>(UiState.Idle)

    // Plan Maestro
    private val _planState = MutableStateFlow<UiState<List<PlanItem>>>(UiState.Idle)


    // Plan: lotes seleccionados para rotar (por lote name)
    private val _selectedLotsForPlan = MutableStateFlow<Set<String>>(emptySet())


    // Ejecutar Plan
    private val _executePlanState = MutableStateFlow<UiState<PlanExecutionResult>>(UiState.Idle)


    // Mover Ganado
    private val _datosMoverState = MutableStateFlow<UiState<DatosMoverResponse>>(UiState.Idle)
    /**
     * Move-form state. selectLote resets every one of these fields whenever a lot is picked, so no
     * values carry over from the previous lot.
     */
    private val selectedLote = MutableStateFlow<LoteMover?>(null)
    private val selectedDestino = MutableStateFlow<DestinoMover?>(null)
    private val cabezasTeoricas = MutableStateFlow(0)
    private val recuentoContado = MutableStateFlow(0)
    private val tipoFaltante = MutableStateFlow("ninguno")
    private val detalleRecoluta = MutableStateFlow("")
    private val detalleIngreso = MutableStateFlow("")
    private val pesoMedioInput = MutableStateFlow("")

    private val obsInput = MutableStateFlow("")

    /**
     * Hands the arguments, this ViewModel and onSuccess to guardarConfiguracion inside
     * viewModelScope, so the work is cancelled when the ViewModel is cleared.
     */
    fun guardarConfiguracionEstablecimiento(url: String, pin: String, version: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            guardarConfiguracion(version, this@PotreroViewModel, url, pin, onSuccess)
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

            potreroRepository.testConnection_0E7RQCE(cleanUrl, validToken)
                .fold(
                    onSuccess = { msg ->
                        val resumenDummy = ResumenResponse(
                            datos = com.sollafen.ganadera.data.api.KpisData(
                                totalVacas = 0
                            )
                        )
                        _testConnectionState.value = UiState.Success(resumenDummy)
                    },
                    onFailure = { errorV2 ->
                        // Si falla la conexión V2, se prueba con la V1
                        potreroRepository.testConnectionV1_0E7RQCE(cleanUrl, validToken)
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
            saveConfigBody(token, this@PotreroViewModel, url, onSuccess)
        }
    }




    // ── Plan Maestro ──────────────────────────────────────────────────

    fun fetchPlan() {
        viewModelScope.launch {
            _planState.value = UiState.Loading
            potreroRepository.getPlan_IoAF18A().fold(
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
            potreroRepository.executePlan_gIAlu_s(toExecute).fold(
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
            potreroRepository.getDatosMover_IoAF18A().fold(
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
            // with an empty nombre and matchedKey "SUGERIDA", so the suggestion is still selected.
            val foundDest = data.destinos.find { it.id == lote.sugerida }
            selectedDestino.value = foundDest
                ?: DestinoMover(id = lote.sugerida, nombre = "", matchedKey = "SUGERIDA")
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

}
