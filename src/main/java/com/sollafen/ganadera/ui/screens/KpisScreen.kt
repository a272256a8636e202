/*
 * Shows the herd summary screen: it reads the view model's summary state, asks for a fetch only
 * when nothing has been requested yet, and then draws a loading view, an error banner with retry,
 * or a scrolling report. The report stacks a six-card indicator grid, one card per category and
 * one card per active lot, each built by the small card composables below from the matching
 * summary record. A single locale number formatter is made per successful render and handed down
 * to the cards that print kilograms. Empty category or lot lists get a muted placeholder card in
 * place of their rows.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.data.api.CategoriaResumen
import com.sollafen.ganadera.data.api.KpisData
import com.sollafen.ganadera.data.api.LoteResumen
import com.sollafen.ganadera.data.api.MovimientoResumen
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.ui.components.LoadingView
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.components.StatusBadge
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownDark
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState
import java.text.NumberFormat
import java.util.Locale

@Composable
fun KpisScreen(viewModel: PotreroViewModel) {
    // Delegated collection means every new state emitted by the view model recomposes this screen
    // and re-evaluates the branch below.
    val resumenState by viewModel.resumenState.collectAsState()
    // The device's movement log: the server's movements plus the ones not yet synced.
    val historial by viewModel.historialMovimientos.collectAsState()

    // The Unit key runs this block once each time the screen enters composition, not on
    // recomposition. The Idle check means coming back to the screen with a loaded, loading or
    // failed state does not start a second fetch.
    LaunchedEffect(Unit) {
        if (resumenState is UiState.Idle) {
            viewModel.fetchResumen()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(bgMain)) {
        // Binding the state to a local lets each branch smart-cast it to read message or data. Any
        // state not listed, such as Idle, falls to the empty else branch, so only the background
        // is drawn.
        when (val state = resumenState) {
            is UiState.Loading -> LoadingView(message = "Calculando stock e indicadores del establecimiento...")
            is UiState.Error -> ErrorBanner(
                message = state.message,
                onRetry = { viewModel.fetchResumen() }
            )
            is UiState.Success -> {
                val data: ResumenResponse = state.data
                val kpis = data.kpis ?: KpisData()
                // The formatter follows the device locale, so grouping and decimal marks change
                // with it: 12345.5 prints as 12,345.5 in an English locale and as 12.345,5 in a
                // Spanish one.
                val numberFormat = NumberFormat.getNumberInstance(Locale.getDefault())

                // The 100 dp bottom content padding lets the last lot card scroll up past the
                // lower edge of the screen.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = PaddingValues(top = 16.dp, bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    item {
                        Text(
                            text = "📊 Indicadores Globales",
                            fontWeight = FontWeight.Bold,
                            color = brownDarker,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }

                    // The whole grid is one lazy item, so its three rows are always laid out
                    // together. Inside each row both cards take weight 1f and split the width
                    // equally after the 12 dp gap.
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                KpiCard(
                                    title = "Stock Total",
                                    value = "${kpis.stockTotal} cab.",
                                    icon = Icons.Default.Pets,
                                    modifier = Modifier.weight(1f)
                                )
                                // The first dollar sign is a literal character and the second
                                // starts the template, so the value prints as its plain string
                                // form with no locale grouping.
                                KpiCard(
                                    title = "Valor Estimado",
                                    value = "$${kpis.valorTotal}",
                                    icon = Icons.Default.AttachMoney,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                KpiCard(
                                    title = "Kilos Gancho",
                                    value = "${numberFormat.format(kpis.kilosGancho ?: 0.0)} kg",
                                    icon = Icons.Default.Scale,
                                    modifier = Modifier.weight(1f)
                                )
                                KpiCard(
                                    title = "Kilos Pie",
                                    value = "${numberFormat.format(kpis.kilosPie ?: 0.0)} kg",
                                    icon = Icons.Default.Scale,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // This is the only grid card that overrides the value color; the
                                // others keep the default dark brown.
                                KpiCard(
                                    title = "Animales Vivos",
                                    value = "${kpis.totalAnimales} ind.",
                                    icon = Icons.Default.CheckCircle,
                                    modifier = Modifier.weight(1f),
                                    valueColor = statusGreen
                                )
                                KpiCard(
                                    title = "Total Lotes",
                                    value = "${kpis.totalLotes} lotes",
                                    icon = Icons.Default.List,
                                    modifier = Modifier.weight(1f)
                                )
                            }
                        }
                    }

                    // Category breakdown
                    item {
                        Text(
                            text = "📉 Distribución por Categorías",
                            fontWeight = FontWeight.Bold,
                            color = brownDarker,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }

                    // With no categories a placeholder card is added so the heading above still
                    // has a row under it. Otherwise one lazy item is added per category, in list
                    // order.
                    if (data.categorias.isEmpty()) {
                        item { EmptySectionText("No hay datos de categorías") }
                    } else {
                        // No key is given, so rows are identified by position; reordering the list
                        // changes which card is recomposed for which category.
                        items(data.categorias) { cat ->
                            CategoryCard(cat, numberFormat)
                        }
                    }

                    // Current Inventory / Lots List
                    item {
                        Text(
                            text = "🌾 Composición Activa de Lotes",
                            fontWeight = FontWeight.Bold,
                            color = brownDarker,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }

                    // Same pattern as the categories: a placeholder when the list is empty,
                    // otherwise one summary card per lot in list order.
                    if (data.lotes.isEmpty()) {
                        item { EmptySectionText("No hay lotes activos") }
                    } else {
                        items(data.lotes) { lote ->
                            LotSummaryCard(lote)
                        }
                    }

                    item {
                        Text(
                            text = "🔄 Historial de Movimientos",
                            fontWeight = FontWeight.Bold,
                            color = brownDarker,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                    if (historial.isEmpty()) {
                        item { EmptySectionText("No hay movimientos registrados") }
                    } else {
                        items(historial) { mov ->
                            MovementCard(mov)
                        }
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * Draws one indicator tile: an icon and an upper-cased title on a single line, then the value in
 * bold. The caller's modifier is applied to the card itself, which is how the grid rows size each
 * tile by weight.
 */
@Composable
fun KpiCard(
    title: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    valueColor: Color = brownDarker
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(icon, contentDescription = null, tint = brownPrimary, modifier = Modifier.size(16.dp))
                // Upper-casing uses the default locale, and maxLines = 1 keeps long titles from
                // pushing the value lower in one tile than in its neighbour.
                Text(title.uppercase(), color = textLight, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(value, color = valueColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }
    }
}

/**
 * Lays out one category as a row: name and lot count on the left, head count and formatted
 * kilograms right-aligned, with SpaceBetween pushing the two columns to opposite edges.
 */
@Composable
fun CategoryCard(cat: CategoriaResumen, formatter: NumberFormat) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(cat.cat, color = brownDarker, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Only a count of exactly 1 gives the singular: 1 shows "1 lote", while 0 or 3
                // show "0 lotes" and "3 lotes".
                Text("${cat.lotes} ${if (cat.lotes == 1) "lote" else "lotes"}", color = textLight, style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${cat.cabezas} cabezas", color = brownPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text("${formatter.format(cat.kilos)} kg", color = textLight, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Shows one lot with its name, category, animal count and average weight, plus an optional status
 * badge and its location line.
 */
@Composable
fun LotSummaryCard(lote: LoteResumen) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column {
                    Text("${lote.lote} — ${lote.cat}", color = brownDarker, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("${lote.cant} animales · Peso prom: ${lote.peso} kg", color = brownDark, style = MaterialTheme.typography.bodyMedium)
                }
                // A blank status, including one that is only spaces, hides the badge, so the name
                // column takes the row alone.
                if (lote.estado.isNotBlank()) {
                    StatusBadge(status = lote.estado)
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            // A non-blank location is printed after a fixed prefix, for example "7" gives
            // "Ubicación actual: Parcela 7"; a blank one shows the unassigned text instead.
            Text(
                text = if (lote.ubic.isNotBlank()) "Ubicación actual: Parcela ${lote.ubic}" else "Sin parcela asignada",
                color = brownPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Shows a head-count change for a lot: lot and reason over the date on the left, and on the right
 * the old and new counts with the signed difference, colored by direction.
 */
@Composable
fun MovementCard(mov: MovimientoResumen) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text("${mov.lote} · ${mov.motivo}", color = brownDarker, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(mov.fecha, color = textLight, style = MaterialTheme.typography.labelSmall)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The arrow text turns green when the new count is equal to or above the old one
                // and red only when it drops.
                Text(
                    text = "${mov.antes} → ${mov.nuevo}",
                    color = if (mov.nuevo >= mov.antes) statusGreen else statusRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // For 40 to 35 the difference is -5; the number already carries its minus sign, so
                // nothing is prefixed and "-5 cabezas" shows in red. For 40 to 40 the zero
                // difference counts as non-negative and shows "+0 cabezas" in green.
                val diff = mov.nuevo - mov.antes
                Text(
                    text = "${if (diff >= 0) "+" else ""}${diff} cabezas",
                    color = if (diff >= 0) statusGreen else statusRed,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Draws the placeholder used for empty sections: a full-width card at half the normal card opacity
 * with the message centred in light text.
 */
@Composable
fun EmptySectionText(text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard.copy(alpha = 0.5f))
    ) {
        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            Text(text, color = textLight, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
