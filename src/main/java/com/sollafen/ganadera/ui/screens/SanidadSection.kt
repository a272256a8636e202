/*
 * Renders the form for logging a health or supplementation activity: two buttons pick the event
 * type, two dropdowns pick the lot and paddock, three text fields hold detail, cost and notes, and
 * a last button submits. Values are read from the passed State objects but written straight to the
 * view model's evento fields, so the caller must pass states that mirror those same fields or
 * choices will not show. The caller also owns the two menu-open flags, and each menu clears its
 * own flag after a pick or dismissal. Submitting hands everything to ejecutarEventoV2, which acts
 * on whatever the view model fields hold at that moment.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.BrownDarker
import com.sollafen.ganadera.ui.theme.BrownPrimary
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * Declaring it on ColumnScope means it can only be called inside a Column; the inner Column and
 * Rows provide their own scopes for weight and spacing.
 */
@Composable
fun ColumnScope.SanidadSection(
    viewModel: PotreroViewModel,
    evTipo: State<String>,
    evLote: State<String>,
    expandedLoteSan: MutableState<Boolean>,
    lotesList: List<String>,
    evPotrero: State<String>,
    expandedPotSan: MutableState<Boolean>,
    potrerosList: List<String>,
    evDetalle: State<String>,
    evCosto: State<String>,
    evObs: State<String>
) {
    Column(
        Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("💉 Sanidad y Suplementación", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = BrownDarker)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The button whose string exactly equals evTipo is filled with BrownPrimary and the
            // other is white, so any other evTipo value leaves both white.
            Button({ viewModel.eventoTipo.value = "Sanidad" }, Modifier.weight(1f), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(if (evTipo.value == "Sanidad") BrownPrimary else Color.White)) { Text("💉 Sanidad") }
            Button({ viewModel.eventoTipo.value = "Suplementación" }, Modifier.weight(1f), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(if (evTipo.value == "Suplementación") BrownPrimary else Color.White)) { Text("🥩 Suplementación") }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Aligning the Box to TopStart anchors the dropdown to the field's corner, and
            // weight(1f) splits the row evenly with the paddock box.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The field only shows the current lot with a "Lote: " prefix and ignores edits;
                // being disabled, it takes no focus, so the tap reaches the clickable modifier
                // that opens the menu.
                OutlinedTextField(
                    value = "Lote: ${evLote.value}",
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth().clickable { expandedLoteSan.value = true },
                    trailingIcon = { Icon(if (expandedLoteSan.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, null) },
                    enabled = false
                )
                DropdownMenu(
                    expanded = expandedLoteSan.value,
                    onDismissRequest = { expandedLoteSan.value = false }
                ) {
                    // "Sin Lote" is always listed first, so the lot can be cleared even when
                    // lotesList is empty. Each item sets the value and closes the menu in the same
                    // click.
                    DropdownMenuItem(text = { Text("Sin Lote") }, onClick = { viewModel.eventoLote.value = "Sin Lote"; expandedLoteSan.value = false })
                    // The items follow lotesList order, and a repeated name yields repeated items
                    // that set the same value.
                    lotesList.forEach { lote ->
                        DropdownMenuItem(text = { Text(lote) }, onClick = { viewModel.eventoLote.value = lote; expandedLoteSan.value = false })
                    }
                }
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                OutlinedTextField(
                    value = "Potrero: ${evPotrero.value}",
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.fillMaxWidth().clickable { expandedPotSan.value = true },
                    trailingIcon = { Icon(if (expandedPotSan.value) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown, null) },
                    enabled = false
                )
                // This menu works like the lot menu but uses its own flag, so both menus can never
                // be opened by the same tap.
                DropdownMenu(
                    expanded = expandedPotSan.value,
                    onDismissRequest = { expandedPotSan.value = false }
                ) {
                    // "Sin Potrero" plays the same clearing role for the paddock as "Sin Lote"
                    // does for the lot.
                    DropdownMenuItem(text = { Text("Sin Potrero") }, onClick = { viewModel.eventoPotrero.value = "Sin Potrero"; expandedPotSan.value = false })
                    potrerosList.forEach { pot ->
                        DropdownMenuItem(text = { Text(pot) }, onClick = { viewModel.eventoPotrero.value = pot; expandedPotSan.value = false })
                    }
                }
            }
        }
        // The label changes with evTipo: only the exact value "Sanidad" gets the vaccine prompt,
        // and anything else gets the dose prompt.
        OutlinedTextField(
            value = evDetalle.value,
            onValueChange = { viewModel.eventoDetalle.value = it },
            label = { Text(if (evTipo.value == "Sanidad") "💉 ELEGIR VACUNA / PRODUCTO:" else "🥩 DETALLE / DOSIS:", fontWeight = FontWeight.Bold) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Every non-digit character is removed before storing, so typing "1.500,50" stores
        // "150050". Decimal separators are lost, and input with no digits becomes an empty string.
        OutlinedTextField(
            value = evCosto.value,
            onValueChange = { viewModel.eventoCosto.value = it.filter { char -> char.isDigit() } },
            label = { Text("🛒 COSTO TOTAL APLICACIÓN ($)", fontWeight = FontWeight.Bold) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        // The notes field stores text exactly as entered, with no filtering or trimming.
        OutlinedTextField(
            value = evObs.value,
            onValueChange = { viewModel.eventoObs.value = it },
            label = { Text("📝 OBSERVACIONES:") },
            modifier = Modifier.fillMaxWidth(),
        )
        // No check runs here before the call, so empty detail or cost values reach
        // ejecutarEventoV2 unchanged.
        Button(
            { viewModel.ejecutarEventoV2() },
            Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(BrownPrimary)
        ) { Text("ASENTAR ACTIVIDAD EN BITÁCORA", fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }
    }
}
