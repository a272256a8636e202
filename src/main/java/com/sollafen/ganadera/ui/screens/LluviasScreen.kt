/*
 * Shows the rainfall records held by PotreroViewModel and lets the user add or edit them. The
 * screen collects three state flows, starts the fetches once on entry and builds a paddock option
 * list from the destination data. It then renders one lazy list: intro, save status, entry form,
 * header, and then the records or a loading, error or empty item. The form's field values are held
 * here and handed to LluviasForm with their setters. Tapping a record's edit button stores that
 * record in itemToEdit, which opens the edit dialog. Saving calls editarLluvia and clears
 * itemToEdit.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.bgDarkElevated
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LluviasScreen(viewModel: PotreroViewModel) {
    // collectAsState recomposes the screen each time the flow emits, so the list always reflects
    // the latest UiState.
    val lluviasState by viewModel.lluviasState.collectAsState()
    val registrarResult by viewModel.registrarLluviaResult.collectAsState()
    val datosMoverState by viewModel.datosMoverState.collectAsState()

    // The date defaults to today in dd/MM/yyyy using the device locale. remember keeps it across
    // recompositions, but it resets when the screen leaves composition.
    val fecha = remember { mutableStateOf(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())) }
    val mm = remember { mutableStateOf("") }
    // The default matches the first entry of potreroOptions, so the form starts on a valid choice.
    val potrero = remember { mutableStateOf("Casco Central") }
    val observaciones = remember { mutableStateOf("") }
    val expanded = remember { mutableStateOf(false) }
    // A non-null value shows the edit dialog below, and setting it back to null hides it.
    var itemToEdit by remember { mutableStateOf<LluviaItem?>(null) }

    // The Unit key runs this once each time the screen enters composition. Rainfall is always
    // refetched. Destination data is fetched only while still Idle, so a loading, loaded or failed
    // state is left as is.
    LaunchedEffect(Unit) {
        viewModel.fetchLluvias()
        if (datosMoverState is UiState.Idle) {
            viewModel.fetchDatosMover()
        }
    }

    // Keyed on datosMoverState, the list is rebuilt only when that state changes. Example:
    // destinos with potrero "5" and with blank potrero and id 12 yield Casco Central, Retiro 1,
    // Retiro 2, Potrero 5, Parcela 12. The contains check drops repeated labels, and any
    // non-Success state leaves just the three fixed options.
    val potreroOptions = remember(datosMoverState) {
        val options = mutableListOf("Casco Central", "Retiro 1", "Retiro 2")
        val destinos = (datosMoverState as? UiState.Success)?.data?.destinos ?: emptyList()
        for (dest in destinos) {
            val opt = if (!dest.potrero.isNullOrBlank()) "Potrero ${dest.potrero}" else "Parcela ${dest.id}"
            if (!options.contains(opt)) options.add(opt)
        }
        options
    }

    Box(modifier = Modifier.fillMaxSize().background(bgMain)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item { LluviasIntro(lluviasState) }
            item { LluviasRegistroStatus(registrarResult) }
            item {
                // Each state is passed whole, so the form holds no state of its own and the
                // values survive as long as this screen does.
                LluviasForm(
                    viewModel,
                    fecha,
                    mm,
                    potrero,
                    expanded,
                    potreroOptions,
                    observaciones
                )
            }
            item { LluviasHeader() }

            // Idle and any other state add nothing after the header.
            when (val state = lluviasState) {
                is UiState.Loading -> item { LluviasLoading() }
                is UiState.Error -> item { LluviasErrorItem(state, viewModel) }
                is UiState.Success -> {
                    if (state.data.isEmpty()) {
                        item { LluviasEmpty() }
                    } else {
                        // Each card's click captures its own record, which becomes the dialog's
                        // subject.
                        items(state.data) { item ->
                            LluviaItemCard(item, onClick = { itemToEdit = item })
                        }
                    }
                }
                else -> {}
            }
        }
        // Diálogo de edición de registro de lluvia
        itemToEdit?.let { item ->
            var editFecha by remember(item) { mutableStateOf(item.fecha) }
            var editMm by remember(item) { mutableStateOf(if (item.milimetros > 0) String.format(Locale.US, "%.1f", item.milimetros) else "") }
            // A blank paddock falls back to "Casco Central" so the dropdown shows a listed option.
            var editPotrero by remember(item) { mutableStateOf(if (item.potrero.isNullOrBlank()) "Casco Central" else item.potrero) }
            var editObs by remember(item) { mutableStateOf(item.observaciones) }
            // This is not keyed to the record, but it still starts closed each time because the
            // whole let block leaves composition when itemToEdit is null.
            var editDropdownExpanded by remember { mutableStateOf(false) }

            // Dismissing by tapping outside or pressing back only clears itemToEdit and sends
            // nothing.
            AlertDialog(
                onDismissRequest = { itemToEdit = null },
                confirmButton = {
                    val mmVal = editMm.toDoubleOrNull() ?: 0.0
                    Button(
                        onClick = {
                            val mmNum = editMm.toDoubleOrNull() ?: 0.0
                            if (mmNum > 0.0) {
                                // The button is enabled only when the text parses to more than
                                // zero, and the click checks again before saving. A comma decimal
                                // such as "3,5" parses to null, which becomes 0.0, so the button
                                // stays disabled.
                                viewModel.editarLluvia(item, editFecha, mmNum, editPotrero, editObs)
                                // The dialog closes right away without waiting for the edit's
                                // result.
                                itemToEdit = null
                            }
                        },
                        enabled = mmVal > 0.0,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0284C7))
                    ) {
                        Text("Guardar", fontWeight = FontWeight.Bold)
                    }
                },
                dismissButton = {
                    TextButton(onClick = { itemToEdit = null }) {
                        Text("Cancelar", color = Color.Gray)
                    }
                },
                title = { Text("✏️ Editar Registro de Lluvia", fontWeight = FontWeight.Bold, color = bgDarkElevated) },
                text = {
                    Column(
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The date is free text and is passed to editarLluvia without any format
                        // check.
                        OutlinedTextField(
                            value = editFecha,
                            onValueChange = { editFecha = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Fecha (dd/MM/yyyy)") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = brownPrimary,
                                focusedLabelColor = brownPrimary
                            )
                        )
                        // The decimal keyboard is only a hint, which is why the value is parsed
                        // again on save.
                        OutlinedTextField(
                            value = editMm,
                            onValueChange = { editMm = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Milímetros (mm)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = brownPrimary,
                                focusedLabelColor = brownPrimary
                            )
                        )

                        // The Box anchors the dropdown to the paddock field so the menu opens
                        // beneath it.
                        Box(modifier = Modifier.fillMaxWidth()) {
                            // The field is read-only and its chevron opens the menu, so the value
                            // can change only by picking one of potreroOptions. The chevron turns
                            // 180 degrees while the menu is open.
                            OutlinedTextField(
                                value = editPotrero,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().clickable { editDropdownExpanded = true },
                                readOnly = true,
                                label = { Text("Potrero") },
                                trailingIcon = {
                                    val rotation by animateFloatAsState(targetValue = if (editDropdownExpanded) 180f else 0f, label = "chevR")
                                    Icon(Icons.Default.ExpandMore, null, modifier = Modifier.rotate(rotation).clickable { editDropdownExpanded = true }, tint = Color.Gray)
                                },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = brownPrimary,
                                    focusedLabelColor = brownPrimary
                                )
                            )
                            // The menu is 85 percent of the Box width.
                            DropdownMenu(
                                expanded = editDropdownExpanded,
                                onDismissRequest = { editDropdownExpanded = false },
                                modifier = Modifier.fillMaxWidth(0.85f)
                            ) {
                                // These are the same options the entry form uses. The current
                                // choice is tinted and marked with a check.
                                potreroOptions.forEach { opt ->
                                    DropdownMenuItem(
                                        text = { Text(opt, color = if (opt == editPotrero) brownPrimary else Color.Unspecified) },
                                        onClick = {
                                            editPotrero = opt
                                            editDropdownExpanded = false
                                        },
                                        leadingIcon = {
                                            if (opt == editPotrero) Icon(Icons.Default.Check, null, tint = brownPrimary, modifier = Modifier.size(16.dp))
                                        }
                                    )
                                }
                            }
                        }

                        // This text is saved as typed, blank or not.
                        OutlinedTextField(
                            value = editObs,
                            onValueChange = { editObs = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Observaciones / Tipo de lluvia") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = brownPrimary,
                                focusedLabelColor = brownPrimary
                            )
                        )
                    }
                }
            )
        }
    }
}

/**
 * Renders one record as a card: date, paddock, observations only when not blank, and millimetres
 * with one decimal. The default onClick does nothing, so a card without a handler shows an edit
 * button with no effect.
 */
@Composable
fun LluviaItemCard(item: LluviaItem, onClick: () -> Unit = {}) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.fecha, fontWeight = FontWeight.Bold)
                Text(item.potrero, color = Color.Gray)
                if (item.observaciones.isNotBlank()) {
                    Text(item.observaciones, color = Color.Gray)
                }
            }
            // Locale.US keeps a dot as the decimal separator whatever the device locale; for
            // example, 7.0 shows as "7.0 mm".
            Text(
                String.format(Locale.US, "%.1f mm", item.milimetros),
                fontWeight = FontWeight.Bold,
                color = brownPrimary
            )
            // Only this icon button calls onClick, because the card itself has no click handler.
            IconButton(onClick = onClick) {
                Icon(Icons.Default.Edit, contentDescription = "Editar", tint = Color.Gray)
            }
        }
    }
}
