/*
 * Renders the form for moving a cattle lot from its current paddock to a destination paddock and
 * records a headcount check made at the chute. All values come from PotreroViewModel as observable
 * state, and every edit is sent straight back through its setters, so the screen keeps no form
 * data itself beyond dropdown open flags. It first asks the view model for the lot and paddock
 * lists, then shows a loading view, an error banner with retry, or the full form. The user fills
 * five numbered sections and confirms with a button that calls submitMove, whose outcome comes
 * back through moveResultState and is shown at the top of the form.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.components.LoadingView
import com.sollafen.ganadera.ui.components.StatusBadge
import com.sollafen.ganadera.ui.theme.BgCard
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.theme.BrownDark
import com.sollafen.ganadera.ui.theme.BrownDarker
import com.sollafen.ganadera.ui.theme.BrownPrimary
import com.sollafen.ganadera.ui.theme.DividerColor
import com.sollafen.ganadera.ui.theme.StatusAmber
import com.sollafen.ganadera.ui.theme.StatusGreen
import com.sollafen.ganadera.ui.theme.StatusRed
import com.sollafen.ganadera.ui.theme.TextLight
import com.sollafen.ganadera.ui.theme.White
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

/**
 * The opt-in is required because ExposedDropdownMenuBox and its menuAnchor modifier belong to the
 * experimental Material 3 API. All three dropdowns on this screen use them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoveLotScreen(viewModel: PotreroViewModel) {
    // Each collected value comes from the view model, and any change to it recomposes this screen.
    // datosState holds the lists of lots and destination paddocks. moveResult tracks the submit
    // request separately, so a failed or running save never hides the form that produced it.
    val datosState by viewModel.datosMoverState.collectAsState()
    val selectedLote by viewModel.selectedLote.collectAsState()
    val selectedDestino by viewModel.selectedDestino.collectAsState()
    val fechaSalida by viewModel.fechaSalida.collectAsState()
    val fechaEntrada by viewModel.fechaEntrada.collectAsState()
    // cabezasTeoricas is the head count the spreadsheet expects and recuentoContado is the count
    // entered on this screen. The whole of section 4 is driven by the difference between these two
    // values.
    val cabezasTeoricas by viewModel.cabezasTeoricas.collectAsState()
    val recuentoContado by viewModel.recuentoContado.collectAsState()
    val tipoFaltante by viewModel.tipoFaltante.collectAsState()
    val causaMortandad by viewModel.causaMortandad.collectAsState()
    val detalleRecoluta by viewModel.detalleRecoluta.collectAsState()
    val detalleIngreso by viewModel.detalleIngreso.collectAsState()
    val pesoMedioInput by viewModel.pesoMedioInput.collectAsState()
    val obsInput by viewModel.obsInput.collectAsState()
    val moveResult by viewModel.moveResultState.collectAsState()

    // Dropdown visibility flags
    var loteDropdownExpanded by remember { mutableStateOf(false) }
    // The open flags for the three dropdowns live only in the UI. They survive recomposition
    // through remember but are not saved, so leaving the screen or recreating it closes every
    // menu.
    var destinoDropdownExpanded by remember { mutableStateOf(false) }
    var causaDropdownExpanded by remember { mutableStateOf(false) }

    // Al abrir la pestaña de mover, intentamos cargar de inmediato si no hay datos
    LaunchedEffect(Unit) {
        // Data is fetched only from Idle, so returning to this tab after a load keeps the earlier
        // Success or Error instead of refetching. After an error, reloading is done through the
        // banner's retry. The effect is keyed on Unit, so it runs once each time the screen enters
        // composition.
        if (datosState is UiState.Idle) {
            viewModel.fetchDatosMover()
        }
    }

    // Both values are clamped at zero, so at most one of them is positive and the status block
    // below picks exactly one case. For example, theoretical 40 and counted 37 gives faltantes 3
    // and sobrantes 0, while counted 45 gives faltantes 0 and sobrantes 5.
    val faltantes = (cabezasTeoricas - recuentoContado).coerceAtLeast(0)
    val sobrantes = (recuentoContado - cabezasTeoricas).coerceAtLeast(0)

    // The Idle state falls into the empty else branch at the end, so before the launched effect
    // moves the state to Loading, only the background is drawn.
    Box(modifier = Modifier.fillMaxSize().background(BgMain)) {
        when (datosState) {
            is UiState.Loading -> {
                // The message is fixed and does not depend on which request is in flight.
                LoadingView(message = "Cargando lotes y potreros desde Google Sheets...")
            }
            is UiState.Error -> {
                // Retry calls the same fetch as the launched effect. Unlike that effect, it does
                // not check for Idle, so it always refetches.
                ErrorBanner(
                    message = (datosState as UiState.Error).message,
                    onRetry = { viewModel.fetchDatosMover() }
                )
            }
            is UiState.Success -> {
                // The explicit cast is needed because datosState is a delegated property, and
                // Kotlin will not smart-cast a delegated property even inside the is-branch.
                val data = (datosState as UiState.Success).data
                // The form scrolls as a single column. The extra 100 dp of bottom padding lets the
                // submit button scroll up past the lower edge of the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp)
                        .padding(top = 16.dp, bottom = 100.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Success / Error alerts banners
                    when (val res = moveResult) {
                        is UiState.Success -> {
                            // Shown after a successful submit. Binding moveResult to the local res
                            // in the when subject is what lets res.data and res.message be read
                            // below without casts.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = StatusGreen.copy(alpha = 0.15f))
                            ) {
                                Row(
                                    modifier = Modifier.padding(16.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = StatusGreen)
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("¡Movimiento impactado en Google Sheets!", fontWeight = FontWeight.Bold, color = StatusGreen)
                                        // This is the text payload the view model placed in the
                                        // Success state for the move.
                                        Text(res.data, style = MaterialTheme.typography.bodyMedium, color = BrownDarker)
                                    }
                                    // The success card stays visible while the user keeps editing
                                    // until it is closed here. Closing it hands the result state
                                    // back to the view model through resetMoveResult.
                                    TextButton(onClick = { viewModel.resetMoveResult() }) {
                                        Text("Cerrar", fontWeight = FontWeight.Bold)
                                    }
                                }
                            }
                        }
                        is UiState.Error -> {
                            // A failed submit shows its message without a retry action. To try
                            // again, the user presses the submit button.
                            ErrorBanner(message = res.message)
                        }
                        else -> {}
                    }

                    // Section 1: Lote de Ganado a Mover
                    Text("1. Lote de Ganado", color = BrownDarker, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    
                    // onExpandedChange ignores the value the box proposes and just flips the local
                    // flag. The menu's onDismissRequest is the only path that forces it closed.
                    ExposedDropdownMenuBox(
                        expanded = loteDropdownExpanded,
                        onExpandedChange = { loteDropdownExpanded = !loteDropdownExpanded }
                    ) {
                        // The field is read-only, so onValueChange is never fed by typing and the
                        // label is built only from the selected lot. For example, lot L12 of
                        // Novillos with 40 head shows "L12 — Novillos (40 cab.)". menuAnchor ties
                        // the menu's position and the tap target to this field.
                        OutlinedTextField(
                            value = selectedLote?.let { "${it.lote} — ${it.cat} (${it.cant} cab.)" } ?: "Elegir lote...",
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = loteDropdownExpanded) },
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = BrownPrimary,
                                unfocusedBorderColor = DividerColor
                            )
                        )
                        // The menu lists exactly the lots from the loaded data, in that order,
                        // with no filtering or sorting.
                        ExposedDropdownMenu(
                            expanded = loteDropdownExpanded,
                            onDismissRequest = { loteDropdownExpanded = false }
                        ) {
                            // With no lots, a single informational item is shown. Tapping it only
                            // closes the menu and never changes the selection.
                            if (data.lotes.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("No hay lotes asentados en la planilla.", color = TextLight) },
                                    onClick = { loteDropdownExpanded = false }
                                )
                            } else {
                                // Choosing a lot hands the LoteMover to the view model and closes
                                // the menu. The detail card and the theoretical head count below
                                // read whatever state the view model exposes after that selection.
                                data.lotes.forEach { lote: LoteMover ->
                                    DropdownMenuItem(
                                        text = {
                                            Column {
                                                Text(lote.lote, fontWeight = FontWeight.Bold, color = BrownDarker)
                                                // A blank ubic is shown as "Sin asignar", the same
                                                // fallback the detail card uses for the origin
                                                // paddock.
                                                Text("${lote.cat} - ${lote.cant} cab. (Parcela ${lote.ubic.ifBlank { "Sin asignar" }})", style = MaterialTheme.typography.bodySmall, color = TextLight)
                                            }
                                        },
                                        onClick = {
                                            viewModel.onLoteSelected(lote)
                                            loteDropdownExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // Lote Específico Details Summary
                    selectedLote?.let { lote ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = BgCard)
                        ) {
                            // This summary card appears only while a lot is selected, because it
                            // sits inside selectedLote?.let. It shows where the lot is leaving
                            // from, its status, how long it has stayed and the suggested next
                            // paddock.
                            Column(modifier = Modifier.padding(14.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column {
                                        Text("POTRERO DE ORIGEN (SALE)", style = MaterialTheme.typography.labelSmall, color = TextLight)
                                        // This uses isNotBlank, so an ubic made only of spaces
                                        // also counts as unassigned, which matches ifBlank in the
                                        // menu item.
                                        Text(if (lote.ubic.isNotBlank()) "Parcela ${lote.ubic}" else "Sin asignar", style = MaterialTheme.typography.titleMedium, color = BrownDarker, fontWeight = FontWeight.Bold)
                                    }
                                    // The status badge is left out entirely when estado is blank,
                                    // so the origin column stays alone on the left under
                                    // SpaceBetween.
                                    if (lote.estado.isNotBlank()) {
                                        StatusBadge(status = lote.estado)
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                HorizontalDivider(color = DividerColor)
                                Spacer(modifier = Modifier.height(8.dp))
                                // Days on pasture sit on the left and the suggestion on the right.
                                // Top alignment keeps both aligned when either text wraps.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // diasDisplay is inserted as given, so whatever formatting it
                                    // carries is decided before it reaches this screen.
                                    Text("Permanencia: ${lote.diasDisplay} días", color = BrownDark, style = MaterialTheme.typography.bodyMedium)
                                    if (lote.sugerida.isNotBlank()) {
                                        // The proposal line is drawn only when sugerida has text.
                                        // Otherwise the row holds only the days in paddock.
                                        Text("Propuesta: ★ ${lote.sugerida}", color = StatusGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                    }
                                }
                            }
                        }
                    }

                    // Section 2: Destino del Movimiento
                    Text("2. Potrero de Destino (Entrada)", color = BrownDarker, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // A null destination is a valid choice. It means the lot only leaves its
                    // paddock, and the field shows that option's text instead of a placeholder.
                    ExposedDropdownMenuBox(
                        expanded = destinoDropdownExpanded,
                        onExpandedChange = { destinoDropdownExpanded = !destinoDropdownExpanded }
                    ) {
                        OutlinedTextField(
                            value = selectedDestino?.let { p: DestinoMover -> 
                                "${p.id} (Potrero ${p.potrero.ifBlank { p.id.split("-")[0] }}) · ${p.descansoDisplay} descanso · ${p.estado}" 
                            } ?: "— Solo sacar del potrero (sin destino) —",
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = destinoDropdownExpanded) },
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = BrownPrimary,
                                unfocusedBorderColor = DividerColor
                            )
                        )
                        // The menu always starts with the "no destination" option and a divider,
                        // followed by the paddock list.
                        ExposedDropdownMenu(
                            expanded = destinoDropdownExpanded,
                            onDismissRequest = { destinoDropdownExpanded = false }
                        ) {
                            // This item is present even when no paddocks are loaded, so the user
                            // can always go back to a move without a destination. It passes null
                            // to setDestino.
                            DropdownMenuItem(
                                text = { Text("— Solo sacar del potrero (sin destino) —", fontWeight = FontWeight.Bold, color = BrownDark) },
                                onClick = {
                                    viewModel.setDestino(null)
                                    destinoDropdownExpanded = false
                                }
                            )
                            HorizontalDivider(color = DividerColor)
                            // With no paddocks, a placeholder item only closes the menu, and the
                            // no-destination option stays the only real choice.
                            if (data.destinos.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("No hay potreros en tu finca.", color = TextLight) },
                                    onClick = { destinoDropdownExpanded = false }
                                )
                            } else {
                                // Each paddock row repeats the same hyphen fallback for its name
                                // as the selected-value label above, so the two texts always match
                                // for the same DestinoMover.
                                data.destinos.forEach { pot: DestinoMover ->
                                    DropdownMenuItem(
                                        text = {
                                            Column {
                                                Text("${pot.id} (Potrero ${pot.potrero.ifBlank { pot.id.split("-")[0] }})", fontWeight = FontWeight.Bold, color = BrownDarker)
                                                // descansoDisplay and estado are shown exactly as
                                                // provided, with no formatting done on this screen.
                                                Text("Descanso avanzado: ${pot.descansoDisplay} · Estado: ${pot.estado}", style = MaterialTheme.typography.bodySmall, color = TextLight)
                                            }
                                        },
                                        onClick = {
                                            viewModel.setDestino(pot)
                                            destinoDropdownExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // Section 3: Fechas del Movimiento
                    Text("3. Fechas de Movimiento", color = BrownDarker, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // The two date fields split the row evenly by weight. Their text goes to the
                    // view model on every keystroke with no parsing or format check here.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The label describes the exit date as today's date, but the value shown
                        // is whatever fechaSalida holds in the view model.
                        OutlinedTextField(
                            value = fechaSalida,
                            onValueChange = { viewModel.setFechaSalida(it) },
                            label = { Text("Salida del potrero (hoy)") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = BrownPrimary,
                                unfocusedBorderColor = DividerColor
                            )
                        )
                        // Entry to the destination is edited on its own and is shown even when no
                        // destination is selected.
                        OutlinedTextField(
                            value = fechaEntrada,
                            onValueChange = { viewModel.setFechaEntrada(it) },
                            label = { Text("Entrada al destino") },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = BrownPrimary,
                                unfocusedBorderColor = DividerColor
                            )
                        )
                    }

                    // Section 4: Recuento Físico / Recoluta / Ingreso Manga
                    Text("4. Control de Stock en Manga / Corral", color = BrownDarker, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    
                    // This card is the chute count check. It holds the theoretical total, a
                    // stepper for the counted head, a status block chosen from faltantes and
                    // sobrantes, and the average weight field.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = BgCard)
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Manga stock counter
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column {
                                    Text("CABEZAS TEÓRICAS EN PLANILLA", style = MaterialTheme.typography.labelSmall, color = TextLight)
                                    // This is the spreadsheet figure that recuentoContado is
                                    // compared against. The screen never edits it.
                                    Text("$cabezasTeoricas cabezas", style = MaterialTheme.typography.titleMedium, color = BrownDarker, fontWeight = FontWeight.Bold)
                                }
                                // The view model is asked to copy the theoretical count into the
                                // counted value. That brings both faltantes and sobrantes back to
                                // zero when it does so.
                                TextButton(onClick = { viewModel.resetRecuentoToTeoricas() }) {
                                    Text("Resetear a teóricas", fontWeight = FontWeight.Bold)
                                }
                            }

                            // Fast stepper increments for field users
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The four buttons send signed steps of -5, -1, +1 and +5 to
                                // adjustRecuento. Any limit on the resulting count, such as a
                                // floor at zero, is applied only inside the view model.
                                OutlinedButton(
                                    onClick = { viewModel.adjustRecuento(-5) },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(8.dp)
                                ) { Text("-5", fontWeight = FontWeight.Bold) }

                                OutlinedButton(
                                    onClick = { viewModel.adjustRecuento(-1) },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(8.dp)
                                ) { Text("-1", fontWeight = FontWeight.Bold) }

                                // The field shows the current count and replaces it on each edit.
                                // Text that is not an integer becomes 0, including an emptied
                                // field, "12a", or a number too large for Int, so clearing the
                                // field to retype sets the count to 0 in the meantime. A leading
                                // minus such as "-3" parses and is sent through as is.
                                OutlinedTextField(
                                    value = recuentoContado.toString(),
                                    onValueChange = { viewModel.setRecuento(it.toIntOrNull() ?: 0) },
                                    modifier = Modifier.weight(2f),
                                    textStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                    singleLine = true,
                                    shape = RoundedCornerShape(8.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = BrownPrimary,
                                        unfocusedBorderColor = DividerColor
                                    )
                                )

                                OutlinedButton(
                                    onClick = { viewModel.adjustRecuento(1) },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(8.dp)
                                ) { Text("+1", fontWeight = FontWeight.Bold) }

                                OutlinedButton(
                                    onClick = { viewModel.adjustRecuento(5) },
                                    modifier = Modifier.weight(1f),
                                    shape = RoundedCornerShape(8.dp)
                                ) { Text("+5", fontWeight = FontWeight.Bold) }
                            }

                            // Assess matching status
                            if (faltantes == 0 && sobrantes == 0) {
                                // The matching branch runs only when the counted and theoretical
                                // values are equal, for example 40 and 40, and also when both are
                                // 0.
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(containerColor = StatusGreen.copy(alpha = 0.15f))
                                ) {
                                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = StatusGreen, modifier = Modifier.size(16.dp))
                                        Text("¡Las cabezas coinciden exactamente!", color = StatusGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            } else if (faltantes > 0) {
                                // Faltantes / Mortandad
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(containerColor = StatusRed.copy(alpha = 0.12f))
                                ) {
                                    // Shortfall branch: the counted value is below the theoretical
                                    // one. The headline repeats the clamped difference, for
                                    // example "FALTAN 3 CABEZAS" for 40 expected and 37 counted.
                                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Icon(Icons.Filled.Warning, contentDescription = null, tint = StatusRed, modifier = Modifier.size(16.dp))
                                            Text("FALTAN $faltantes CABEZAS", color = StatusRed, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                                        }

                                        // Toggle Faltante Reason
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                                        ) {
                                            // tipoFaltante is a plain string compared with
                                            // "mortandad" and "recoluta". A button is filled only
                                            // when its exact string is stored, so any other value
                                            // leaves both buttons in the default outline style.
                                            OutlinedButton(
                                                onClick = { viewModel.setTipoFaltante("mortandad") },
                                                modifier = Modifier.weight(1f),
                                                colors = if (tipoFaltante == "mortandad") ButtonDefaults.outlinedButtonColors(containerColor = StatusRed, contentColor = White) else ButtonDefaults.outlinedButtonColors(),
                                                shape = RoundedCornerShape(6.dp)
                                            ) { Text("⚠️ Mortandad/Caída", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

                                            // Choosing "recoluta" replaces the cause selector
                                            // below with an explanatory note. Choosing "mortandad"
                                            // brings the selector back.
                                            OutlinedButton(
                                                onClick = { viewModel.setTipoFaltante("recoluta") },
                                                modifier = Modifier.weight(1f),
                                                colors = if (tipoFaltante == "recoluta") ButtonDefaults.outlinedButtonColors(containerColor = StatusAmber, contentColor = White) else ButtonDefaults.outlinedButtonColors(),
                                                shape = RoundedCornerShape(6.dp)
                                            ) { Text("🔄 Recoluta Directa", fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                                        }

                                        // Only the exact string "recoluta" shows the note. Every
                                        // other value, including one that matches neither button,
                                        // falls through to the cause selector.
                                        if (tipoFaltante == "recoluta") {
                                            Card(
                                                modifier = Modifier.fillMaxWidth(),
                                                colors = CardDefaults.cardColors(containerColor = StatusAmber.copy(alpha = 0.1f)),
                                                shape = RoundedCornerShape(6.dp)
                                            ) {
                                                // The note only describes the outcome to the user.
                                                // The work of closing the lot and opening a recoluta
                                                // record belongs to whatever handles submitMove.
                                                Text(
                                                    "💡 Se cerrará el Lote original por traslado y se abrirá un registro y Evento nuevo paralelo de 'Lote de Recoluta' a alimentarse desde el día de hoy.",
                                                    color = StatusAmber,
                                                    style = MaterialTheme.typography.labelSmall,
                                                    modifier = Modifier.padding(8.dp)
                                                )
                                            }
                                        } else {
                                            // Cause Dropdown
                                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                                Text("Causa de Mortandad o baja:", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = BrownDark)
                                                // The cause field is read-only and its value changes
                                                // only through the menu items. Whatever
                                                // causaMortandad holds is shown even when it is not
                                                // in the list.
                                                ExposedDropdownMenuBox(
                                                    expanded = causaDropdownExpanded,
                                                    onExpandedChange = { causaDropdownExpanded = !causaDropdownExpanded }
                                                ) {
                                                    OutlinedTextField(
                                                        value = causaMortandad,
                                                        onValueChange = {},
                                                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                                                        readOnly = true,
                                                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = causaDropdownExpanded) },
                                                        shape = RoundedCornerShape(6.dp),
                                                        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, unfocusedBorderColor = DividerColor)
                                                    )
                                                    ExposedDropdownMenu(
                                                        expanded = causaDropdownExpanded,
                                                        onDismissRequest = { causaDropdownExpanded = false },
                                                        modifier = Modifier.background(White)
                                                    ) {
                                                        // The causes are a fixed list built here, and the
                                                        // chosen string is stored word for word as
                                                        // causaMortandad. Any change to this wording changes
                                                        // the value that gets submitted.
                                                        listOf("Desconocida", "Intoxicación (Piojos/Gusanos)", "Meteorismo / Empaste", "Ahogamiento / Inanición", "Accidente / Ataque de Perros", "Cuarentena Sanitaria (Fiebre)", "Robo / Pérdida de Paquete").forEach { cause ->
                                                            DropdownMenuItem(
                                                                text = { Text(cause, fontWeight = FontWeight.Bold, color = BrownDarker) },
                                                                onClick = {
                                                                    viewModel.setCausaMortandad(cause)
                                                                    causaDropdownExpanded = false
                                                                }
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Exceso / Sobrantes
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(8.dp),
                                    colors = CardDefaults.cardColors(containerColor = StatusGreen.copy(alpha = 0.15f))
                                ) {
                                    // Surplus branch: reached only when faltantes is 0 and
                                    // sobrantes is positive, because the equal case is handled
                                    // first. The headline shows that surplus, for example "SOBRAN
                                    // 5 CABEZAS" for 40 expected and 45 counted.
                                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            Icon(Icons.Filled.Add, contentDescription = null, tint = StatusGreen, modifier = Modifier.size(16.dp))
                                            Text("SOBRAN $sobrantes CABEZAS", color = StatusGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                                        }

                                        // The text tells the user the extra head become new
                                        // parallel records that share the origin's exit date.
                                        // Creating those records is left to the submit path.
                                        Text(
                                            "Se crearán registros paralelos nuevos (incrementales) con la misma fecha de salida del potrero de origen y se marcarán con 'Ingreso extra en Manga'.",
                                            color = StatusGreen,
                                            style = MaterialTheme.typography.labelSmall
                                        )

                                        // Incremental Lot details dropdown selector
                                        var ingresoLoteDropdownExpanded by remember { mutableStateOf(false) }
                                        // The open flag for this menu is remembered inside the
                                        // surplus branch, so it is created when the count first
                                        // exceeds the theoretical one and discarded when the
                                        // branch leaves composition. A menu that was left open
                                        // therefore comes back closed.
                                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Text("Modo de identificador de nuevos lotes:", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = BrownDark)
                                            ExposedDropdownMenuBox(
                                                expanded = ingresoLoteDropdownExpanded,
                                                onExpandedChange = { ingresoLoteDropdownExpanded = !ingresoLoteDropdownExpanded }
                                            ) {
                                                // Because the field is read-only, typing never
                                                // changes detalleIngreso. The value is set only by
                                                // the menu items below, even though onValueChange
                                                // also points at setDetalleIngreso.
                                                OutlinedTextField(
                                                    value = detalleIngreso,
                                                    onValueChange = { viewModel.setDetalleIngreso(it) },
                                                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                                                    readOnly = true,
                                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = ingresoLoteDropdownExpanded) },
                                                    shape = RoundedCornerShape(6.dp),
                                                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrownPrimary, unfocusedBorderColor = DividerColor)
                                                )
                                                ExposedDropdownMenu(
                                                    expanded = ingresoLoteDropdownExpanded,
                                                    onDismissRequest = { ingresoLoteDropdownExpanded = false },
                                                    modifier = Modifier.background(White)
                                                ) {
                                                    // These five labels are the only values the menu can
                                                    // store, and each is passed verbatim to
                                                    // setDetalleIngreso, so their exact wording is the
                                                    // submitted value.
                                                    listOf(
                                                        "Sufijo Automático (-X, -Y, etc.)",
                                                        "Sufijo -X",
                                                        "Sufijo -Y",
                                                        "Sufijo -Z",
                                                        "Nombre completamente Nuevo"
                                                    ).forEach { opt ->
                                                        DropdownMenuItem(
                                                            text = { Text(opt, fontWeight = FontWeight.Bold, color = BrownDarker) },
                                                            onClick = {
                                                                viewModel.setDetalleIngreso(opt)
                                                                ingresoLoteDropdownExpanded = false
                                                            }
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Peso Medio input
                            OutlinedTextField(
                                value = pesoMedioInput,
                                onValueChange = { viewModel.setPesoMedio(it) },
                                label = { Text("Peso Medio (kg)") },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = false,
                                shape = RoundedCornerShape(8.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = BrownPrimary,
                                    unfocusedBorderColor = DividerColor
                                )
                            )
                        }
                    }

                    // Section 5: Observaciones
                    Text("5. Observaciones de Campo", color = BrownDarker, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Free-text notes go to the view model unchanged. maxLines caps the visible
                    // height at three lines and lets the text scroll inside the field.
                    OutlinedTextField(
                        value = obsInput,
                        onValueChange = { viewModel.setObs(it) },
                        placeholder = { Text("Notas del movimiento") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                        maxLines = 3,
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = BrownPrimary,
                            unfocusedBorderColor = DividerColor
                        )
                    )

                    // Submit button
                    Spacer(modifier = Modifier.height(8.dp))
                    // The button is disabled while moveResult is Loading, so a second tap cannot
                    // start another submit until the current one finishes. No other field is
                    // checked before submitMove is called.
                    Button(
                        onClick = { viewModel.submitMove() },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = BrownPrimary),
                        enabled = moveResult !is UiState.Loading,
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                    ) {
                        // The button content switches between a spinner with a saving label and
                        // the upload icon with the confirm label. It follows the same Loading
                        // check that disables the button, so the spinner appears exactly while the
                        // button is inactive.
                        if (moveResult is UiState.Loading) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = White, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(10.dp))
                            Text("Guardando en Google Sheets...", color = White, fontWeight = FontWeight.Bold)
                        } else {
                            Icon(Icons.Filled.CloudUpload, contentDescription = null, tint = White)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Confirmar y Guardar en Planilla", color = White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
