/*
 * Builds the Spanish-language rotation dashboard. The screen collects the dashboard state and app
 * config from the view model, derives rotation alerts from a successful load, and renders a header
 * followed by a loading, error, empty or per-alert section. construirAlertasRotacion first turns
 * occupied paddocks whose stay is over or nearly over into AlertaRotacion values, then adds ROTAR
 * recommendations for lots that have no alert yet. TarjetaAlertaLote draws one alert as a card
 * coloured by urgency, and its button hands control back to the caller.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.components.LoadingView
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownDark
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Recomposes whenever either flow emits. The alert list is rebuilt only when the state object
 * changes, so the list body reads cached alerts instead of deriving them for each item.
 */
@Composable
fun DashboardV2Screen(
    viewModel: PotreroViewModel,
    onNavigateToRotacion: () -> Unit
) {
    val state by viewModel.dashboardV2State.collectAsState()
    val config by viewModel.appConfig.collectAsState()

    // Formatted once, when this composable first enters composition, using the es-PY locale.
    // Spanish weekday names come out lowercase, so only the first character is title-cased: a
    // leading lunes becomes Lunes, and the month stays lowercase.
    val dateStr = remember {
        val fmt = SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", Locale("es", "PY"))
        fmt.format(Date()).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale("es", "PY")) else it.toString()
        }
    }

    // Keyed on state. Loading, Error and Idle all give an empty list, so only a Success state can
    // produce alerts.
    val alerts = remember(state) {
        val data = (state as? UiState.Success)?.data
        if (data != null) construirAlertasRotacion(data) else emptyList()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bgMain)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            // The header is emitted in every state, including Idle, which adds nothing else to the
            // list.
            DashboardHeader(config, state, dateStr)
        }

        when (val s = state) {
            is UiState.Loading -> {
                item { DashboardLoadingItem() }
            }

            is UiState.Error -> {
                item { DashboardErrorItem(s, viewModel) }
            }

            is UiState.Success -> {
                item {
                    DashboardSuccessHeader(alerts)
                }

                if (alerts.isEmpty()) {
                    item {
                        DashboardEmptyItem()
                    }
                } else {
                    // Alerts keep the order construirAlertasRotacion produced: paddock-based
                    // alerts first, then recommendation-based ones.
                    items(alerts) { alerta ->
                        DashboardAlertaItem(alerta, viewModel, onNavigateToRotacion)
                    }
                }
            }

            is UiState.Idle -> {}
        }
    }
}

/**
 * Renders one alert card. The caller decides what onMoverClick does; this composable only attaches
 * it to the full-width button.
 */
@Composable
internal fun TarjetaAlertaLote(
    alerta: AlertaRotacion,
    onMoverClick: () -> Unit
) {
    // Urgent alerts get a red border and a light red badge background, and non-urgent ones get
    // orange and light orange, so both colours follow esUrgente together.
    val borderColor = if (alerta.esUrgente) Color(0xFFE53935) else Color(0xFFFB8C00)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors   = CardDefaults.cardColors(containerColor = Color.White),
        shape    = RoundedCornerShape(14.dp),
        border   = BorderStroke(1.5.dp, borderColor)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (alerta.esUrgente) Color(0xFFFFEBEE) else Color(0xFFFFF3E0)
                ) {
                    TarjetaAlertaBadge(alerta)
                }
                Text(
                    text = "Parcela actual: ${alerta.parcelaActual}",
                    color = textLight,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The title line joins lot id, category and head count, so lot L3, category Vaquillas
            // and 40 head display as L3 — Vaquillas (40 cab.).
            Text("${alerta.loteId} — ${alerta.categoria} (${alerta.cabezas} cab.)", color = brownDarker, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(alerta.mensajeDetalle, color = brownDark, fontSize = 13.sp, style = MaterialTheme.typography.bodyMedium)
            
            // Muestra dinámicamente la parcela sugerida
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Parcela sugerida por descanso: ", color = brownDark, fontSize = 13.sp)
                // diasDescansoDisplay is already a full phrase built by construirAlertasRotacion,
                // so the parentheses wrap text such as 30 días descanso.
                Text("★ ${alerta.potreroSugerido} (${alerta.diasDescansoDisplay})", color = statusGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            
            Spacer(Modifier.height(2.dp))

            Button(
                onClick  = onMoverClick,
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF558B2F)
                )
            ) {
                DashboardRotarButtonLabel()
            }
        }
    }
}

/** Nutre el Dashboard con los datos de potreros, lotes y recomendaciones */
private fun construirAlertasRotacion(data: DashboardDataV2): List<AlertaRotacion> {
    // Alerts accumulate in order. The recommendation pass below reads this list to skip lots that
    // already have an alert.
    val alerts = mutableListOf<AlertaRotacion>()
    // Lookup by paddock id, used only to find the rest days of a recommendation's suggested
    // paddock.
    val potrerosMap = data.potreros.associateBy { it.id }

    // Potrero en descanso con más días de descanso
    val potrerosVacios = data.potreros.filter { it.estado.contains("descanso", ignoreCase = true) }
    // Among paddocks whose estado contains descanso in any letter case, this picks the one rested
    // longest. With no resting paddock it is null, and the fixed default id and 30 days below are
    // used instead.
    val mejorPotrero = potrerosVacios.maxByOrNull { it.diasDescanso }
    val bestPotreroId = mejorPotrero?.id ?: "P01"
    val bestPotreroDescanso = "${mejorPotrero?.diasDescanso ?: 30} días descanso"

    // Evaluar los lotes que ocupan actualmente un potrero
    data.potreros.filter { it.estaOcupado && !it.loteActual.isBlank() }.forEach { p ->
        val lote = data.lotes.find { it.id.equals(p.loteActual, ignoreCase = true) }
        // A paddock whose loteActual matches no lot still produces alerts, with zero head.
        val cabezas = lote?.cabezas ?: 0
        // A missing lot and a blank category both fall back to Hacienda.
        val cat = lote?.categoria?.ifBlank { "Hacienda" } ?: "Hacienda"
        val diasOcupado = p.diasOcupacion
        val cicloMeta = p.cicloDias

        // With cicloDias 7, an occupation of 7 or more days is urgent, 6 days gives a non-urgent
        // warning, and 5 or fewer gives no alert. The diasOcupado > 0 check stops a one-day cycle
        // from warning on day zero. A cycle of 0 still marks day zero urgent through this first
        // branch.
        if (diasOcupado >= cicloMeta) {
            alerts.add(AlertaRotacion(
                loteId = p.loteActual,
                categoria = cat,
                cabezas = cabezas,
                parcelaActual = p.id,
                potreroSugerido = bestPotreroId,
                diasDescansoDisplay = bestPotreroDescanso,
                esUrgente = true,
                mensajeDetalle = "Estado en planilla: ROTAR. Pastoreo cumplido ($diasOcupado días en ${p.id}, ciclo meta: $cicloMeta d)."
            ))
        } else if (diasOcupado >= cicloMeta - 1 && diasOcupado > 0) {
            alerts.add(AlertaRotacion(
                loteId = p.loteActual,
                categoria = cat,
                cabezas = cabezas,
                parcelaActual = p.id,
                potreroSugerido = bestPotreroId,
                diasDescansoDisplay = bestPotreroDescanso,
                esUrgente = false,
                mensajeDetalle = "Próximo a rotar: $diasOcupado de $cicloMeta días de ocupación completados en ${p.id}."
            ))
        }
    }

    // Recomendaciones ROTAR adicionales, evitando duplicados
    data.recomendaciones.filter { it.accionTipo == "ROTAR" }.forEach { rec ->
        val loteRef = rec.loteRef ?: rec.accionDatos?.get("lote")?.toString() ?: ""
        // Skips blank references and any lot that already has an alert, compared without regard to
        // case. A lot therefore gets at most one alert, even when several ROTAR recommendations
        // name it.
        if (loteRef.isNotBlank() && !alerts.any { it.loteId.equals(loteRef, ignoreCase = true) }) {
            val lote = data.lotes.find { it.id.equals(loteRef, ignoreCase = true) }
            // The current paddock is taken from the recommendation's potreroRef, then from the
            // lot's potreroActual, then from a fixed default id.
            val parcelaActual = rec.potreroRef ?: lote?.potreroActual ?: "P04"
            val potreroSugerido = rec.potreroSugerido ?: bestPotreroId
            val sugeridoInfo = potrerosMap[potreroSugerido]
            // The rest text comes from the suggested paddock when that id is in the map. Otherwise
            // the text computed for the longest-rested paddock is reused.
            val diasDescansoTxt = if (sugeridoInfo != null) "${sugeridoInfo.diasDescanso} días descanso" else bestPotreroDescanso

            alerts.add(AlertaRotacion(
                loteId = loteRef,
                categoria = lote?.categoria ?: "Hacienda",
                cabezas = lote?.cabezas ?: 0,
                parcelaActual = parcelaActual,
                potreroSugerido = potreroSugerido,
                diasDescansoDisplay = diasDescansoTxt,
                esUrgente = rec.severidad.equals("CRITICO", ignoreCase = true),
                mensajeDetalle = rec.mensaje
            ))
        }
    }

    // The list may be empty, and the screen then shows its empty item.
    return alerts
}

/** Cabecera: establecimiento, fecha y, con datos cargados, el clima. */
@Composable
private fun DashboardHeader(config: AppConfig, state: UiState<DashboardDataV2>, dateStr: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("🏢 ${config.nombreEstablecimiento}", color = brownDarker, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Text(dateStr, color = textLight, fontSize = 13.sp)
        (state as? UiState.Success)?.data?.clima?.let { c ->
            Text("${c.ubicacion} • ${c.condicion} • ${c.tempMin}–${c.tempMax} °C • Lluvia ${c.probLluvia}%", color = brownDark, fontSize = 12.sp)
        }
    }
}

@Composable
private fun DashboardLoadingItem() {
    LoadingView("Cargando datos del establecimiento…")
}

/** El reintento vuelve a pedir el dashboard. */
@Composable
private fun DashboardErrorItem(error: UiState.Error, viewModel: PotreroViewModel) {
    ErrorBanner(error.message, onRetry = { viewModel.fetchDashboardV2() })
}

@Composable
private fun DashboardSuccessHeader(alerts: List<AlertaRotacion>) {
    Text("Alertas de rotación (${alerts.size})", color = brownDarker, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun DashboardEmptyItem() {
    Text("Sin alertas de rotación: todos los lotes están dentro de su ciclo.", color = textLight, fontSize = 13.sp)
}

@Composable
private fun TarjetaAlertaBadge(alerta: AlertaRotacion) {
    Text(
        if (alerta.esUrgente) "ROTAR YA" else "PRÓXIMO A ROTAR",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (alerta.esUrgente) Color(0xFFE53935) else Color(0xFFFB8C00),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun DashboardRotarButtonLabel() {
    Text("ROTAR LOTE", color = Color.White, fontWeight = FontWeight.Bold)
}

/** La tarjeta de alerta con su botón: pre-carga Rotar con lote, origen, destino y cabezas y lo abre. */
@Composable
private fun DashboardAlertaItem(alerta: AlertaRotacion, viewModel: PotreroViewModel, onNavigateToRotacion: () -> Unit) {
    TarjetaAlertaLote(alerta) {
        viewModel.preCargarRotacion(alerta.loteId, alerta.parcelaActual, alerta.potreroSugerido, alerta.cabezas, onNavigateToRotacion)
    }
}
