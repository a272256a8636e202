/*
 * Shows a quick-entry screen for farm records as one scrolling list: a tab row, the last operation
 * result, then one of four forms chosen by the tab index held in the view model. Every form field
 * lives in a view-model flow collected here as Compose state, so edits go through the view model.
 * The open or closed state of each dropdown is kept locally and passed down with a setter lambda.
 * Lot and paddock id lists come from the dashboard state, with fixed fallback lists when no data
 * is available.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

@Composable
fun RegistrosRapidosScreen(viewModel: PotreroViewModel) {
    // Tab indices 0 to 3 select a form. Any other value shows only the tabs and the result card.
    val registrosTab by viewModel.registrosTabActiva.collectAsState()
    val operacionResult by viewModel.operacionResultState.collectAsState()
    val dashboard by viewModel.dashboardV2State.collectAsState()
    val altasBajasSubTipo by viewModel.altasBajasSubTipo.collectAsState()
    val altaNacLote by viewModel.altaNacLote.collectAsState()
    val altaNacSexo by viewModel.altaNacSexo.collectAsState()
    val altaNacCaravana by viewModel.altaNacCaravana.collectAsState()
    val altaNacMadre by viewModel.altaNacMadre.collectAsState()
    val altaNacPeso by viewModel.altaNacPeso.collectAsState()
    val altaNacFecha by viewModel.altaNacFecha.collectAsState()
    val altaNacObs by viewModel.altaNacObs.collectAsState()
    val altaExcLote by viewModel.altaExcLote.collectAsState()
    val altaExcCantidad by viewModel.altaExcCantidad.collectAsState()
    val altaExcPotrero by viewModel.altaExcPotrero.collectAsState()
    val altaExcObs by viewModel.altaExcObs.collectAsState()
    val bajaSubTipo by viewModel.bajaSubTipo.collectAsState()
    val bajaLote by viewModel.bajaLote.collectAsState()
    val bajaPotrero by viewModel.bajaPotrero.collectAsState()
    val bajaCantidad by viewModel.bajaCantidad.collectAsState()
    val bajaCausa by viewModel.bajaCausa.collectAsState()
    val bajaCosto by viewModel.bajaCosto.collectAsState()
    val bajaObs by viewModel.bajaObs.collectAsState()
    val lluviaMm by viewModel.lluviaMm.collectAsState()
    val lluviaObs by viewModel.lluviaObs.collectAsState()
    val eventoTipo by viewModel.eventoTipo.collectAsState()
    val eventoLote by viewModel.eventoLote.collectAsState()
    val eventoPotrero by viewModel.eventoPotrero.collectAsState()
    val eventoDetalle by viewModel.eventoDetalle.collectAsState()
    val eventoCosto by viewModel.eventoCosto.collectAsState()
    val eventoObs by viewModel.eventoObs.collectAsState()
    val pesajeLote by viewModel.pesajeLote.collectAsState()
    val pesajeCabezas by viewModel.pesajeCabezas.collectAsState()
    val pesajePesoNuevo by viewModel.pesajePesoNuevo.collectAsState()
    val pesajeObs by viewModel.pesajeObs.collectAsState()

    // The list is empty whenever the dashboard is not Success, for example while loading or after
    // an error. It is recomputed only when the dashboard value changes.
    val lotes = remember(dashboard) { (dashboard as? UiState.Success)?.data?.lotes ?: emptyList() }
    // Only lots whose categoria passes esCategoriaHembra are kept; the birth form offers just
    // these as mother lots.
    val lotesHembras = remember(lotes) { lotes.filter { viewModel.esCategoriaHembra(it.categoria) } }
    // Default the birth lot to the first female lot when the current one isn't among them
    LaunchedEffect(lotesHembras) {
        // If there are no female lots, the current selection is left as it is. The effect reruns
        // only when lotesHembras changes, so a later non-female selection is not corrected until
        // the list changes.
        if (lotesHembras.isNotEmpty() && lotesHembras.none { it.id == altaNacLote }) {
            viewModel.altaNacLote.value = lotesHembras.first().id
        }
    }
    // Without loaded lots the dropdowns fall back to "L01" and "L02", so they are never empty.
    val loteIds = remember(dashboard) { if (lotes.isNotEmpty()) lotes.map { it.id } else listOf("L01", "L02") }
    // Paddocks work the same way, falling back to six fixed ids when the dashboard has none.
    val potreroIds = remember(dashboard) { val p = (dashboard as? UiState.Success)?.data?.potreros ?: emptyList(); if (p.isNotEmpty()) p.map { it.id } else listOf("P01","P02","P03","P04","P05","P06") }

    // Each flag belongs to one dropdown, in call order: birth lot, excess lot and paddock, loss
    // lot and paddock, event lot and paddock, weighing lot. Because they are remembered here, they
    // keep their values across tab switches.
    var expandido1 by remember { mutableStateOf(false) }
    var expandido2 by remember { mutableStateOf(false) }
    var expandido3 by remember { mutableStateOf(false) }
    var expandido4 by remember { mutableStateOf(false) }
    var expandido5 by remember { mutableStateOf(false) }
    var expandido6 by remember { mutableStateOf(false) }
    var expandido7 by remember { mutableStateOf(false) }
    var expandido8 by remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BgMain).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { RegistrosRapidosTabs(registrosTab, viewModel) }
        item { RegistrosRapidosResultado(operacionResult, viewModel) }
        // Births choose from female lots only, while excess entries and losses use every lot id.
        if (registrosTab == 0) item { RegistrosRapidosAltasBajas(lotesHembras, viewModel, altasBajasSubTipo, altaNacLote, expandido1, { expandido1 = it }, altaNacSexo, altaNacCaravana, altaNacPeso, altaNacMadre, altaNacFecha, altaNacObs, altaExcLote, expandido2, { expandido2 = it }, loteIds, altaExcCantidad, altaExcPotrero, expandido3, { expandido3 = it }, potreroIds, altaExcObs, bajaSubTipo, bajaLote, expandido4, { expandido4 = it }, bajaCantidad, bajaPotrero, expandido5, { expandido5 = it }, bajaCausa, bajaCosto) }
        if (registrosTab == 1) item { RegistrosRapidosLluvia(viewModel, lluviaMm, lluviaObs) }
        if (registrosTab == 2) item { RegistrosRapidosEventos(viewModel, eventoTipo, eventoLote, expandido6, { expandido6 = it }, loteIds, eventoPotrero, expandido7, { expandido7 = it }, potreroIds, eventoDetalle, eventoCosto, eventoObs) }
        // Weighing also receives the raw dashboard state, not just the id lists.
        if (registrosTab == 3) item { RegistrosRapidosPesajes(viewModel, pesajeLote, expandido8, { expandido8 = it }, loteIds, pesajeCabezas, pesajePesoNuevo, dashboard, pesajeObs) }
    }
}
