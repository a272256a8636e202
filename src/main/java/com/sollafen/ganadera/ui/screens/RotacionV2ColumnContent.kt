/*
 * Draws the first section of a pasture rotation form: a heading, a read-only lot field that opens
 * a lot dropdown, and an origin/destination pair where only the destination opens a pasture
 * dropdown. Every value shown is read from State objects the caller owns, so the section
 * recomposes whenever those values change. The two MutableState flags are the only state written
 * here: a tap sets one to true and dismissing its menu sets it back to false. Making a selection
 * is left to LoteMenuItems and PotreroMenuItems, which receive the view model together with the
 * lists and states.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Agriculture
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

/**
 * Only the two expanded flags are mutable here; the selected lot, head count and pasture names are
 * State values, so this composable reads them but never assigns them.
 */
@Composable
private fun ColumnScope.RotacionV2ColumnContent(
    loteSeleccionado: State<String>,
    cabezasTeoricas: State<Int>,
    expandedLote: MutableState<Boolean>,
    lotesDisponibles: List<String>,
    dashState: State<UiState<DashboardDataV2>>,
    viewModel: PotreroViewModel,
    potOrigen: State<String>,
    potDestino: State<String>,
    expandedDestino: MutableState<Boolean>,
    potrerosDisponibles: List<String>
) {
    // The 14 dp gap separates the heading, the lot selector and the origin/destination row; the 18
    // dp padding insets all three.
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            "1. Hacienda y Ubicación",
            fontWeight = FontWeight.Bold,
            color = brownDarker,
            fontSize = 15.sp
        )

        // The Box wraps the field and its DropdownMenu together, so the menu is positioned from
        // the field's top-start corner.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The text is built from two states, so lot "3" with 40 head shows as "Lote 3 (40
            // cabezas teóricas)". Because the field is read-only and disabled, it cannot be
            // edited; the clickable modifier is what opens the menu.
            OutlinedTextField(
                value = "Lote ${loteSeleccionado.value} (${cabezasTeoricas.value} cabezas teóricas)",
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("Lote activo en finca") },
                modifier = Modifier.fillMaxWidth().clickable { expandedLote.value = true },
                trailingIcon = { ExpandIcon(expandedLote) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = brownPrimary,
                    focusedLabelColor = brownPrimary
                )
            )
            // The menu stays visible while expandedLote is true. The same flag is also passed to
            // LoteMenuItems, so the menu and its items share one expanded state.
            DropdownMenu(
                expanded = expandedLote.value,
                onDismissRequest = { expandedLote.value = false }
            ) {
                LoteMenuItems(lotesDisponibles, dashState, viewModel, expandedLote)
            }
        }

        // ORIGEN Y DESTINO
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The origin text always mirrors potOrigen. Since the field is disabled and read-only,
            // its onValueChange handler is not reached by typing, and the origin has no dropdown
            // of its own.
            OutlinedTextField(
                value = potOrigen.value,
                onValueChange = { viewModel.rotacionOrigen.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Origen") },
                enabled = false,
                readOnly = true,
                leadingIcon = { Icon(Icons.Default.Agriculture, contentDescription = null, tint = Color.Gray) }
            )

            // Both this Box and the origin field use weight 1f, so the row is split evenly between
            // them.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart){
                OutlinedTextField(
                    value = potDestino.value,
                    onValueChange = {},
                    label = { Text("Destino") },
                    readOnly = true,
                    enabled = false,
                    modifier = Modifier.fillMaxWidth().clickable { expandedDestino.value = true },
                    leadingIcon = { Icon(Icons.Default.Agriculture, null, tint = statusGreen) },
                    trailingIcon = { ExpandIcon(expandedDestino) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = statusGreen,
                        focusedLabelColor = statusGreen
                    )
                )
                // PotreroMenuItems receives the current origin and the dashboard state along with
                // the candidate pastures.
                DropdownMenu(expanded = expandedDestino.value, onDismissRequest = { expandedDestino.value = false }) {
                    PotreroMenuItems(potrerosDisponibles, viewModel, potOrigen, dashState, expandedDestino)
                }
            }
        }
    }
}

/** Flecha de un desplegable; tocarla abre o cierra el menú de su campo. */
@Composable
internal fun ExpandIcon(expanded: MutableState<Boolean>) {
    IconButton(onClick = { expanded.value = !expanded.value }) {
        Icon(if (expanded.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, contentDescription = "Desplegar")
    }
}

/** Un ítem por lote, con sus cabezas cuando el dashboard está cargado; elegir uno cierra el menú. */
@Composable
private fun LoteMenuItems(
    lotesDisponibles: List<String>,
    dashState: State<UiState<DashboardDataV2>>,
    viewModel: PotreroViewModel,
    expandedLote: MutableState<Boolean>
) {
    val lotes = (dashState.value as? UiState.Success)?.data?.lotes ?: emptyList()
    lotesDisponibles.forEach { id ->
        val cabezas = lotes.find { it.id == id }?.cabezas
        DropdownMenuItem(
            text = { Text(if (cabezas != null) "Lote $id ($cabezas cab.)" else "Lote $id") },
            onClick = { viewModel.setRotacionLote(id); expandedLote.value = false }
        )
    }
}

/** Un ítem por potrero distinto del origen, con su estado cuando se conoce. */
@Composable
private fun PotreroMenuItems(
    potrerosDisponibles: List<String>,
    viewModel: PotreroViewModel,
    potOrigen: State<String>,
    dashState: State<UiState<DashboardDataV2>>,
    expandedDestino: MutableState<Boolean>
) {
    val potreros = (dashState.value as? UiState.Success)?.data?.potreros ?: emptyList()
    potrerosDisponibles.filter { it != potOrigen.value }.forEach { id ->
        val estado = potreros.find { it.id == id }?.estado
        DropdownMenuItem(
            text = { Text(if (estado != null) "$id — $estado" else id) },
            onClick = { viewModel.setRotacionDestino(id); expandedDestino.value = false }
        )
    }
}
