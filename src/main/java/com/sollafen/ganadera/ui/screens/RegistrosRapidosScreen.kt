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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.theme.BgCard
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.statusBlue
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

@Composable
fun RegistrosRapidosScreen(viewModel: PotreroViewModel) {
    // Tab indices 0 to 3 select a form. Any other value shows only the tabs and the result card.
    val registrosTab = viewModel.registrosTabActiva.collectAsState()
    val operacionResult = viewModel.operacionResultState.collectAsState()
    val dashboard by viewModel.dashboardV2State.collectAsState()
    val altasBajasSubTipo = viewModel.altasBajasSubTipo.collectAsState()
    val altaNacLote = viewModel.altaNacLote.collectAsState()
    val altaNacSexo = viewModel.altaNacSexo.collectAsState()
    val altaNacCaravana = viewModel.altaNacCaravana.collectAsState()
    val altaNacMadre = viewModel.altaNacMadre.collectAsState()
    val altaNacPeso = viewModel.altaNacPeso.collectAsState()
    val altaNacFecha = viewModel.altaNacFecha.collectAsState()
    val altaNacObs = viewModel.altaNacObs.collectAsState()
    val altaExcLote = viewModel.altaExcLote.collectAsState()
    val altaExcCantidad = viewModel.altaExcCantidad.collectAsState()
    val altaExcPotrero = viewModel.altaExcPotrero.collectAsState()
    val altaExcObs = viewModel.altaExcObs.collectAsState()
    val bajaSubTipo = viewModel.bajaSubTipo.collectAsState()
    val bajaLote = viewModel.bajaLote.collectAsState()
    val bajaPotrero = viewModel.bajaPotrero.collectAsState()
    val bajaCantidad = viewModel.bajaCantidad.collectAsState()
    val bajaCausa = viewModel.bajaCausa.collectAsState()
    val bajaCosto = viewModel.bajaCosto.collectAsState()
    val bajaObs = viewModel.bajaObs.collectAsState()
    val lluviaMm = viewModel.lluviaMm.collectAsState()
    val lluviaObs = viewModel.lluviaObs.collectAsState()
    val eventoTipo = viewModel.eventoTipo.collectAsState()
    val eventoLote = viewModel.eventoLote.collectAsState()
    val eventoPotrero = viewModel.eventoPotrero.collectAsState()
    val eventoDetalle = viewModel.eventoDetalle.collectAsState()
    val eventoCosto = viewModel.eventoCosto.collectAsState()
    val eventoObs = viewModel.eventoObs.collectAsState()
    val pesajeLote = viewModel.pesajeLote.collectAsState()
    val pesajeCabezas = viewModel.pesajeCabezas.collectAsState()
    val pesajePesoNuevo = viewModel.pesajePesoNuevo.collectAsState()
    val pesajeObs = viewModel.pesajeObs.collectAsState()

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
        if (lotesHembras.isNotEmpty() && lotesHembras.none { it.id == altaNacLote.value }) {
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
    val expandedLoteNac = remember { mutableStateOf(false) }
    val expandedLoteExc = remember { mutableStateOf(false) }
    val expandedPotExc = remember { mutableStateOf(false) }
    val expandedLoteBaja = remember { mutableStateOf(false) }
    val expandedPotBaja = remember { mutableStateOf(false) }
    val expandedLoteSan = remember { mutableStateOf(false) }
    val expandedPotSan = remember { mutableStateOf(false) }
    val expandedLotePes = remember { mutableStateOf(false) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BgMain).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { RegistrosRapidosTabs(registrosTab, viewModel) }
        item { RegistrosRapidosResultado(operacionResult, viewModel) }
        // Births choose from female lots only, while excess entries and losses use every lot id.
        if (registrosTab.value == 0) item { RegistroCard { RegistrosRapidosAltasBajas(lotesHembras, viewModel, altasBajasSubTipo, altaNacLote, expandedLoteNac, altaNacSexo, altaNacCaravana, altaNacPeso, altaNacMadre, altaNacFecha, altaNacObs, altaExcLote, expandedLoteExc, loteIds, altaExcCantidad, altaExcPotrero, expandedPotExc, potreroIds, altaExcObs, bajaSubTipo, bajaLote, expandedLoteBaja, bajaCantidad, bajaPotrero, expandedPotBaja, bajaCausa, bajaCosto) } }
        if (registrosTab.value == 1) item { RegistroCard { RegistrosRapidosLluvia(viewModel, lluviaMm, lluviaObs) } }
        if (registrosTab.value == 2) item { RegistroCard { SanidadSection(viewModel, eventoTipo, eventoLote, expandedLoteSan, loteIds, eventoPotrero, expandedPotSan, potreroIds, eventoDetalle, eventoCosto, eventoObs) } }
        // Weighing also receives the raw dashboard state, not just the id lists.
        if (registrosTab.value == 3) item { RegistroCard { RegistrosRapidosPesajes(viewModel, pesajeLote, expandedLotePes, loteIds, pesajeCabezas, pesajePesoNuevo, viewModel.dashboardV2State.collectAsState(), pesajeObs) } }
    }
}

/** Tarjeta que aloja cada formulario; las piezas son extensiones de ColumnScope. */
@Composable
private fun RegistroCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = BgCard), content = content)
}

/** Lluvia: milímetros y observación; el botón envía con ejecutarLluviaV2. */
@Composable
private fun ColumnScope.RegistrosRapidosLluvia(viewModel: PotreroViewModel, lluviaMm: State<String>, lluviaObs: State<String>) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("🌧️ Registro de Lluvia", color = brownDarker, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(value = lluviaMm.value, onValueChange = { viewModel.lluviaMm.value = it }, label = { Text("Milímetros caídos (mm)") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        OutlinedTextField(value = lluviaObs.value, onValueChange = { viewModel.lluviaObs.value = it }, label = { Text("Observación") }, modifier = Modifier.fillMaxWidth())
        Button(
            onClick = { viewModel.ejecutarLluviaV2() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = statusBlue)
        ) { Text("REGISTRAR LLUVIA", fontWeight = FontWeight.Bold) }
    }
}
