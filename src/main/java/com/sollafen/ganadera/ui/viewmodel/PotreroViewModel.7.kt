/*
 * Keeps rainfall records and movement history in StateFlows, merging what the server returns with
 * local records not yet synced (sinc = false) and saving each merge through PreferencesRepository.
 * Registering or editing rainfall first calls PotreroRepository. On success it reloads the list
 * through fetchLluvias. On failure it queues an OfflinePendingItem and updates local state so the
 * screen still shows the change. _registrarLluviaResult reports the outcome of each operation
 * separately from the list state.
 */
package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.EditarLluviaRequest
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.OfflinePendingItem
import com.sollafen.ganadera.data.api.RegistrarLluviaRequest
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel central que administra la lógica de negocio y estados de la pantalla,
 * usando Estados UI completos (Loading/Success/Error).
 */
class PotreroViewModel(
    private val potreroRepository: PotreroRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {

    /**
     * Starts empty and is replaced as a whole on each merge, never appended to.
     */
    private val _historialMovimientos = MutableStateFlow<List<MovimientoResumen>>(emptyList())

    /**
     * Starts as Loading so the screen shows progress before the first fetchLluvias completes.
     */
    private val _lluviasState = MutableStateFlow<UiState<List<LluviaItem>>>(UiState.Loading)

    /**
     * Null means no registration or edit has been reported yet. Both registrarLluvia and
     * editarLluvia write here.
     */
    private val _registrarLluviaResult = MutableStateFlow<UiState<String>?>(null)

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
                                    kotlin.math.abs(pSrv.milimetros - pLoc.milimetros) < 0.01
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
                            type = "lluvia",
                            lluviaRequest = req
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
            mmOriginal = original.milimetros,
            potreroOriginal = original.potrero,
            fechaNueva = f,
            mmNuevo = mmNuevo,
            potreroNuevo = p,
            observacion = obsNueva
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
                            type = "editar_lluvia",
                            editarLluviaRequest = req
                        )
                    )
                    
                    // Optimistamente actualizar localmente la lista ("local-first")
                    val currentListState = _lluviasState.value
                    val currentLluvias = if (currentListState is UiState.Success) currentListState.data else emptyList()
                    val newList = currentLluvias.map { item ->
                        if (item == original || (item.fecha == original.fecha && item.potrero == original.potrero && kotlin.math.abs(item.milimetros - original.milimetros) < 0.01)) {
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
}
