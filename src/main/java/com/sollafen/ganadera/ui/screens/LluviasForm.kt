/*
 * Renders a Compose form for entering one rainfall record, with every field value held in
 * MutableState objects passed in by the caller, so the caller owns the state and it survives
 * recomposition. Text fields write their state on each keystroke, while the paddock field is
 * read-only and changes only through a dropdown built from potreroOptions. The button is enabled
 * only while the millimetre text parses to a positive number. Its click hands the states to
 * registerLluvia, which forwards the values to the view model and then clears the millimetre and
 * observation fields.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.sollafen.ganadera.ui.theme.BgCard
import com.sollafen.ganadera.ui.theme.BrownDarker
import com.sollafen.ganadera.ui.theme.BrownPrimary
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/** Formulario para cargar una nueva lluvia (fecha, milímetros, potrero y observación). */
@Composable
fun LluviasForm(
    viewModel: PotreroViewModel,
    fechaInput: MutableState<String>,
    mmInput: MutableState<String>,
    potreroInput: MutableState<String>,
    potreroDropdownExpanded: MutableState<Boolean>,
    potreroOptions: List<String>,
    obsInput: MutableState<String>
) {
    // The card's content is a ColumnScope, and the form nests its own padded Column there.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = BgCard)) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("🌧️ Cargar Nueva Lluvia", fontWeight = FontWeight.Bold, color = BrownDarker, style = MaterialTheme.typography.titleMedium)

            // The date is kept exactly as typed, and nothing here checks it against the dd/mm/aaaa
            // hint before it reaches the view model.
            OutlinedTextField(
                value = fechaInput.value,
                onValueChange = { fechaInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("📅 Fecha (dd/mm/aaaa)") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, focusedLabelColor = BrownPrimary)
            )

            // The decimal keyboard is only a hint, so text that cannot be parsed can still land in
            // mmInput, where it simply keeps the button disabled.
            OutlinedTextField(
                value = mmInput.value,
                onValueChange = { mmInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("🌧️ Milímetros de lluvia") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, focusedLabelColor = BrownPrimary)
            )

            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Because the field is read-only and onValueChange ignores input, the paddock
                // value changes only through a menu selection; tapping the field or the arrow
                // opens the menu.
                OutlinedTextField(
                    value = potreroInput.value,
                    onValueChange = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { potreroDropdownExpanded.value = true },
                    readOnly = true,
                    label = { Text("🏞 Potrero") },
                    trailingIcon = {
                        Text("▼", modifier = Modifier.clickable { potreroDropdownExpanded.value = true })
                    },
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, focusedLabelColor = BrownPrimary)
                )
                // Dismissing the menu closes it without touching the selection. With an empty
                // options list the menu opens with no items, and potreroInput keeps whatever value
                // the caller supplied.
                DropdownMenu(
                    expanded = potreroDropdownExpanded.value,
                    onDismissRequest = { potreroDropdownExpanded.value = false },
                    modifier = Modifier.fillMaxWidth(0.85f)
                ) {
                    // Each item writes its name into potreroInput and closes the menu in the same
                    // click.
                    potreroOptions.forEach { nombre ->
                        DropdownMenuItem(
                            text = { Text(nombre) },
                            onClick = {
                                potreroInput.value = nombre
                                potreroDropdownExpanded.value = false
                            }
                        )
                    }
                }
            }

            OutlinedTextField(
                value = obsInput.value,
                onValueChange = { obsInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("📝 Observación (opcional)") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, focusedLabelColor = BrownPrimary)
            )

            Button(
                onClick = { registerLluvia(viewModel, mmInput, fechaInput, potreroInput, obsInput) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = (mmInput.value.toDoubleOrNull() ?: 0.0) > 0,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
            ) { Text("Registrar Lluvia", fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Re-reads and re-parses the current text instead of trusting the button state, so the
 * positive-amount rule is enforced at the moment of the click.
 */
private fun registerLluvia(
    model: PotreroViewModel,
    mmInput: MutableState<String>,
    fechaInput: MutableState<String>,
    potreroInput: MutableState<String>,
    obsInput: MutableState<String>
) {
    val mm = mmInput.value.toDoubleOrNull() ?: 0.0
    // Any value that does not parse, or is zero or negative, makes the call a no-op, and all
    // inputs are left as they were.
    if (mm > 0) {
        model.registrarLluvia(fechaInput.value, mm, potreroInput.value, obsInput.value)
        // Clearing the amount disables the button until a new value is typed, while the date and
        // paddock stay set for the next entry.
        mmInput.value = ""
        obsInput.value = ""
    }
}
