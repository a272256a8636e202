/*
 * Keeps screen state for rain records, movement history and the count of pending offline
 * operations in StateFlows, and persists copies through the preferences repository. Local rain
 * saves add to the shown list and write it back. Offline operations are appended to a stored queue
 * whose size drives the pending counter. Syncing replays that queue through the potrero repository
 * and keeps only the failures. When nothing is left, it marks local movements and rains as synced,
 * then refreshes every screen.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.OfflinePendingItem
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Resets the rain-registration result, saves rain and offline items locally,
 * syncs the offline queue with the server and refreshes all screens.
 */
class PotreroViewModel(
    internal val preferencesRepository: PreferencesRepository,
    private val potreroRepository: PotreroRepository
) : ViewModel() {

    private val _pendingCount = MutableStateFlow(0)

    private val _historialMovimientos = MutableStateFlow<List<MovimientoResumen>>(emptyList())

    private val _lluviasState = MutableStateFlow<UiState<List<LluviaItem>>>(UiState.Idle)

    private val _registrarLluviaResult = MutableStateFlow<UiState<String>>(UiState.Idle)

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
                val movsSincronizados = preferencesRepository.getLocalMovements().map { it.copy(sincronizado = true) }
                preferencesRepository.saveLocalMovements(movsSincronizados)
                _historialMovimientos.value = movsSincronizados

                val lluviasSincronizadas = preferencesRepository.getLocalLluvias().map { it.copy(sincronizado = true) }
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
