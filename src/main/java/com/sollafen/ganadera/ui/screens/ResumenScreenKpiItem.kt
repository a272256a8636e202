/*
 * Renders a two-by-two grid of KPI cards from a nullable KpisV2 snapshot as a lazy-list item.
 * Each value falls back to zero when kpis or the field is null, so
 * the grid always renders, for example showing "0.00" and "0 cab • 0.0 UA" before data arrives.
 * Numbers are formatted with Locale.US, so the decimal separator is always a dot whatever the
 * device language.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.data.api.KpisV2
import com.sollafen.ganadera.ui.theme.BrownPrimary
import com.sollafen.ganadera.ui.theme.StatusBlue
import com.sollafen.ganadera.ui.theme.StatusGreen
import java.util.Locale

@Composable
internal fun ResumenScreenKpiItem(
    kpis: KpisV2?
) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Modifier.weight(1f) on both cards splits the row width equally, and it can only be
            // used inside this RowScope lambda.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Two decimals, so a cargaGlobalUaHa of 1.236 shows as "1.24". The subtitle pairs
                // the head count with total UA to one decimal.
                KpiResumenCard(
                    titulo = "Carga Global",
                    valor = (String.format(Locale.US, "%.2f", kpis?.cargaGlobalUaHa ?: 0.0)),
                    unidad = "UA/ha",
                    sub = "${kpis?.cabezasTotales ?: 0} cab • ${String.format(Locale.US, "%.1f", kpis?.uaTotales ?: 0.0)} UA",
                    icon = Icons.Default.TrendingUp,
                    color = StatusGreen,
                    modifier = Modifier.weight(1f)
                )
                // The plus sign is literal text, so a missing value reads "+0.00".
                KpiResumenCard(
                    titulo = "GDP Promedio",
                    valor = "+${String.format(Locale.US, "%.2f", kpis?.gdpPromedioKgDia ?: 0.0)}",
                    unidad = "kg/día",
                    sub = "Ganancia ponderada",
                    icon = Icons.Default.Speed,
                    color = BrownPrimary,
                    modifier = Modifier.weight(1f)
                )
            }
            // The second row uses the same spacing and weights, so its cards line up under the
            // first row.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Monthly output per hectare is the headline value, and daily kg production goes
                // in the subtitle.
                KpiResumenCard(
                    titulo = "Prod. Carne Mes",
                    valor = (String.format(Locale.US, "%.1f", kpis?.produccionMensualKgHa ?: 0.0)),
                    unidad = "kg/ha/m",
                    sub = "${String.format(Locale.US, "%.1f", kpis?.produccionCarneKgDia ?: 0.0)} kg/d prod.",
                    icon = Icons.Default.Assessment,
                    color = Color(4279592384L),
                    modifier = Modifier.weight(1f)
                )
                // Zero decimals round rainfall to whole millimetres, so 12.6 shows as "13".
                KpiResumenCard(
                    titulo = "Lluvia 30 Días",
                    valor = (String.format(Locale.US, "%.0f", kpis?.lluviaUltimos30dMm ?: 0.0)),
                    unidad = "mm",
                    sub = "${kpis?.potrerosOcupados ?: 0} potreros ocupados",
                    icon = Icons.Default.WaterDrop,
                    color = StatusBlue,
                    modifier = Modifier.weight(1f)
                )
            }
        }
}
