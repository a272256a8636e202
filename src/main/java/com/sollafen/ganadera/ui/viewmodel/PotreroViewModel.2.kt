package com.sollafen.ganadera.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.data.api.DatosMoverResponse
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.RecomendacionV2
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.PotreroRepository
import com.sollafen.ganadera.data.repository.PreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PotreroViewModel(
    private val potreroRepository: PotreroRepository,
    private val preferencesRepository: PreferencesRepository
) : ViewModel() {

    private val _dashboardV2State = MutableStateFlow<UiState<DashboardDataV2>>(UiState.Loading)

    val datosMoverState: StateFlow<UiState<DatosMoverResponse>>
    val selectedLote: MutableStateFlow<LoteMover?>
    val selectedDestino: MutableStateFlow<DestinoMover?>
    val fechaSalida: MutableStateFlow<String>
    val fechaEntrada: MutableStateFlow<String>
    val cabezasTeoricas: MutableStateFlow<Int>
    val recuentoContado: MutableStateFlow<Int>
    val tipoFaltante: MutableStateFlow<String>
    val causaMortandad: MutableStateFlow<String>
    val detalleRecoluta: MutableStateFlow<String>
    val detalleIngreso: MutableStateFlow<String>
    val pesoMedioInput: MutableStateFlow<String>
    val obsInput: MutableStateFlow<String>
    val moveResultState: StateFlow<UiState<String>>
    val resumenState: StateFlow<UiState<ResumenResponse>>
    val historialMovimientos: StateFlow<List<MovimientoResumen>>
    val lluviasState: StateFlow<UiState<List<LluviaItem>>>
    val registrarLluviaResult: StateFlow<UiState<String>>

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

}
