/*
 * Shows the rotation plan: a list of lots due to leave their current paddock, each with a
 * suggested destination. The user can mark lots and confirm all their moves at once.
 * RotationPlanScreen reads three ViewModel flows: the plan, the set of marked lot names and the
 * state of the last batch execution. It recomputes its counts from these on every recomposition.
 * The plan is fetched when the screen appears while still idle, and confirming goes through a
 * dialog before executeSelectedPlan runs. PlanLotCardInteractive draws one lot and reports taps
 * through a toggle callback and an edit callback.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.data.api.PlanItem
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
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

/**
 * Apart from the dialog flag, every piece of state lives in the ViewModel, so marks and execution
 * results are not reset when this composable leaves composition. onNavigateToMoveLot receives the
 * whole PlanItem of the tapped lot.
 */
@Composable
fun RotationPlanScreen(
    viewModel: PotreroViewModel,
    onNavigateToMoveLot: (PlanItem) -> Unit
) {
    // The State objects are kept instead of delegating with by, so lambdas such as onClick read
    // .value at the moment of the click and see the latest value, not the one captured at the last
    // composition.
    val planState = viewModel.planState.collectAsState()
    val selectedLotsState = viewModel.selectedLotsForPlan.collectAsState()
    val executeState = viewModel.executePlanState.collectAsState()

    // This is the only local UI state. remember keeps it across recompositions, but it resets to
    // false whenever the screen leaves composition, for example on navigation to the move editor.
    var showConfirmDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The Idle check means
    // that returning to the screen does not refetch: an existing Success or Error stays shown, and
    // a new fetch then comes only from the retry action or other ViewModel calls.
    LaunchedEffect(Unit) {
        if (planState.value is UiState.Idle) {
            viewModel.fetchPlan()
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(BgMain)) {
        // Idle falls into the final else branch and draws nothing; that only lasts until the
        // effect above calls fetchPlan.
        when (val state = planState.value) {
            is UiState.Loading -> {
                // Shown whenever planState is Loading, which includes a retry started from the
                // error banner.
                LoadingView(message = "Consultando avisos de rotación en Google Sheets...")
            }
            is UiState.Error -> {
                // Retry calls the same fetchPlan as the first load; the effect above does not
                // rerun for it.
                ErrorBanner(message = state.message, onRetry = { viewModel.fetchPlan() })
            }
            is UiState.Success -> {
                val data = state.data
                // An empty success is a valid result meaning no lot needs to rotate. It gets a
                // message card instead of the list, and because this branch has no floating
                // button, nothing can be confirmed.
                if (data.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = BgCard)
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = "✅ Pastoreo Completo",
                                    color = StatusGreen,
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    text = "Todo está al día. No hay potreros a los que instalarse hoy según el cálculo de días e historial de parcelas disponibles.",
                                    color = BrownDark,
                                    style = MaterialTheme.typography.bodyMedium,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                } else {
                    // Sums animals over every lot in the plan, including lots with no suggested
                    // destination that cannot be marked. Example: lots of 40, 25 and 12 animals
                    // give 77 even when the 12-animal lot has a blank destino.
                    val totalAnimales = data.sumOf { it.animales }
                    // Counts the lots whose destino is not blank, which are the lots that can be
                    // marked and moved; the number appears under the PARCELAS SALIDA label.
                    val sinSalida = data.count { it.destino.isNotBlank() }
                    // Counts only marked lots that still have a destination, so a lot name left in
                    // the selection without a destino never inflates the button or dialog count.
                    // Example: plan A (destino "P3"), B (destino ""), C (destino "P5") with
                    // selection {A, B} gives 1.
                    val selectedCount = data.count { item ->
                        selectedLotsState.value.contains(item.lote) && item.destino.isNotBlank()
                    }

                    // The list and the floating button below are both children of the outer Box,
                    // so the button overlays the list instead of taking space from it.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp),
                        contentPadding = PaddingValues(top = 16.dp, bottom = 100.dp), // space for the floating confirm button
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        item {
                            // Summary card
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(16.dp),
                                colors = CardDefaults.cardColors(containerColor = BgCard)
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column {
                                            Text(
                                                text = "Plan de Rotación",
                                                color = BrownDarker,
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.ExtraBold
                                            )
                                            Text(
                                                text = "Sincrónico según historial activo",
                                                color = TextLight,
                                                style = MaterialTheme.typography.bodyMedium
                                            )
                                        }
                                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                            // The test compares the selection size with the plan
                                            // size. When they match, a tap clears every mark;
                                            // otherwise it asks the ViewModel to mark from the
                                            // full plan list. The label below uses the same test,
                                            // so it always names the action a tap will take.
                                            Button(
                                                onClick = {
                                                    if (selectedLotsState.value.size == data.size) {
                                                        viewModel.selectAllPlanLots(false)
                                                    } else {
                                                        viewModel.selectAllPlanLots(true)
                                                    }
                                                },
                                                colors = ButtonDefaults.buttonColors(containerColor = BrownPrimary.copy(alpha = 0.85f)),
                                                shape = RoundedCornerShape(8.dp),
                                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                                                modifier = Modifier.height(34.dp)
                                            ) {
                                                Text(
                                                    text = if (selectedLotsState.value.size == data.size) "Desmarcar" else "Marcar Todos",
                                                    style = MaterialTheme.typography.labelMedium,
                                                    color = BgMain,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                            // The badge text is fixed and does not follow the
                                            // execute state.
                                            StatusBadge(status = "PREVIEW")
                                        }
                                    }
                                    
                                    Spacer(modifier = Modifier.height(16.dp))
                                    HorizontalDivider(color = DividerColor)
                                    Spacer(modifier = Modifier.height(12.dp))

                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceAround
                                    ) {
                                        // TOTAL MOVER shows totalAnimales, so it covers every
                                        // lot's animals, not just the marked ones.
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text(
                                                text = "TOTAL MOVER",
                                                color = TextLight,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            Text(
                                                text = "$totalAnimales",
                                                color = BrownPrimary,
                                                style = MaterialTheme.typography.titleLarge,
                                                fontWeight = FontWeight.ExtraBold
                                            )
                                        }
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text(
                                                text = "LOTES",
                                                color = TextLight,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            // This is the number of lots in the plan, including
                                            // those without a destination.
                                            Text(
                                                text = "${data.size}",
                                                color = TextLight,
                                                style = MaterialTheme.typography.titleMedium,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            Text(
                                                text = "PARCELAS SALIDA",
                                                color = TextLight,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            Text(
                                                text = "$sinSalida",
                                                color = TextLight,
                                                style = MaterialTheme.typography.titleMedium,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        item {
                            // Result of the last plan execution
                            when (val exState = executeState.value) {
                                is UiState.Success -> {
                                    // Success and Error stay visible until the ViewModel changes
                                    // executePlanState. Idle and Loading show nothing here,
                                    // because Loading appears as a spinner on the floating button
                                    // instead.
                                    Text(
                                        text = "✅ ${exState.data.ok} lote/s movido/s${exState.data.errores.joinToString("") { "\n❌ $it" }}",
                                        color = StatusGreen,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                is UiState.Error -> {
                                    Text(
                                        text = "❌ ${exState.message}",
                                        color = StatusRed,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                else -> {}
                            }
                        }

                        // Selection is looked up by lote, so lots that share the same lote value
                        // also share one mark.
                        items(data.size) { index ->
                            val item = data[index]
                            PlanLotCardInteractive(
                                item = item,
                                isSelected = selectedLotsState.value.contains(item.lote),
                                onToggle = {
                                    if (item.destino.isNotBlank()) {
                                        // Guarded here as well as in the card, which hides the
                                        // checkbox when destino is blank, so a lot without a
                                        // destination never enters the selection from this screen.
                                        viewModel.toggleLotSelection(item.lote)
                                    }
                                },
                                onEditMove = {
                                    onNavigateToMoveLot(item)
                                }
                            )
                        }
                    }

                    // Floating Bottom Button to confirm moves live on Google Sheets
                    if (selectedCount > 0) {
                        // Shown only while at least one movable lot is marked. The list's 100dp
                        // bottom padding leaves room for this 54dp button plus 16dp of padding on
                        // each side (86dp), so the last card can scroll clear of it.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .padding(16.dp),
                            color = Color.Transparent
                        ) {
                            // Tapping opens the dialog instead of executing at once. The button is
                            // disabled while execution is Loading, so a second batch cannot be
                            // sent while one is running.
                            Button(
                                onClick = { showConfirmDialog = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(54.dp),
                                enabled = executeState.value !is UiState.Loading,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = BrownPrimary),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                            ) {
                                // The label follows the execute state: a spinner while running,
                                // the returned message on success, a retry prompt on error, and
                                // the confirm count otherwise. After a success it keeps showing
                                // that message for as long as lots stay marked.
                                when (val exState = executeState.value) {
                                    is UiState.Loading -> {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(20.dp),
                                            color = BgMain,
                                            strokeWidth = 3.dp
                                        )
                                    }
                                    is UiState.Success -> {
                                        Text(
                                            text = "✅ ${exState.data.ok} lote/s movido/s",
                                            color = BgMain,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    is UiState.Error -> {
                                        Text(
                                            text = "❌ Reintentar $selectedCount Lotes",
                                            color = BgMain,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    else -> {
                                        Text(
                                            text = "Confirmar $selectedCount Lote/s",
                                            color = BgMain,
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Execution Confirmation Dialog
                    if (showConfirmDialog) {
                        // Tapping outside, Cancelar and the confirm button all clear the flag.
                        // Confirm clears it before calling the ViewModel, so the dialog closes
                        // straight away. The call passes the whole plan list; the marked set is
                        // not passed from here.
                        AlertDialog(
                            onDismissRequest = { showConfirmDialog = false },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        showConfirmDialog = false
                                        viewModel.executeSelectedPlan(data)
                                    },
                                    colors = ButtonDefaults.buttonColors(containerColor = BrownPrimary)
                                ) {
                                    Text("Sí, confirmar")
                                }
                            },
                            dismissButton = {
                                TextButton(onClick = { showConfirmDialog = false }) {
                                    Text("Cancelar", color = BrownPrimary)
                                }
                            },
                            title = {
                                Text(
                                    text = "Confirmar Movimientos",
                                    color = BrownDarker,
                                    fontWeight = FontWeight.Bold
                                )
                            },
                            text = {
                                Text(
                                    text = "¿Confirmás el movimiento de los $selectedCount lotes marcados a sus potreros sugeridos en Google Sheets?",
                                    color = BrownDark,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            },
                            containerColor = BgMain
                        )
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * Draws one plan lot and holds no state of its own; everything shown comes from item and
 * isSelected. The card body, the pencil icon and the bottom button all call onEditMove, and only
 * the checkbox calls onToggle.
 */
@Composable
fun PlanLotCardInteractive(
    item: PlanItem,
    isSelected: Boolean,
    onToggle: () -> Unit,
    onEditMove: () -> Unit
) {
    // This flag picks between two layouts: with a destination the lot gets a checkbox and a green
    // suggestion, and without one it gets a warning icon and a red text.
    val hasDestino = item.destino.isNotBlank()

    // clip comes before clickable, so the press ripple is bounded by the same rounded shape as the
    // card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onEditMove),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BgCard)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (hasDestino) {
                    // The checkbox handles its own tap, so checking it toggles the mark without
                    // also opening the editor through the card's click. The new checked value is
                    // ignored, and onToggle flips the selection in the ViewModel instead.
                    Checkbox(
                        checked = isSelected,
                        onCheckedChange = { onToggle() },
                        colors = CheckboxDefaults.colors(
                            checkedColor = BrownPrimary,
                            uncheckedColor = BrownPrimary
                        )
                    )
                } else {
                    // contentDescription is null, so screen readers announce nothing for the icon;
                    // the red text on the right carries the same meaning.
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        tint = StatusAmber,
                        modifier = Modifier.size(24.dp)
                    )
                }

                Spacer(modifier = Modifier.width(6.dp))

                // weight(1f) gives this column the space left between the leading icon and the
                // edit button, so a long lot name does not push the button off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "${item.lote} — ${item.cat}",
                            color = BrownDarker,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        StatusBadge(status = "ROTAR")
                    }
                    // dias is shown as the number of days the lot has been grazing in its current
                    // paddock.
                    Text(
                        text = "${item.animales} animales · ${item.dias} días en pastoreo",
                        color = BrownPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                IconButton(onClick = onEditMove) {
                    Text(text = "✏️", style = MaterialTheme.typography.titleMedium)
                }
            }

            Spacer(modifier = Modifier.height(10.dp))
            HorizontalDivider(color = DividerColor)
            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Current Paddock
                Column {
                    Text(
                        text = "POTRERO ACTUAL (SALE)",
                        color = TextLight,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // A blank desde shows an em dash instead of an empty line.
                    Text(
                        text = if (item.desde.isBlank()) "—" else item.desde,
                        color = BrownDarker,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // When potrero is blank, this falls back to the part of desde before its first
                    // hyphen. Example: potrero "" with desde "7-B" shows "Potrero 7". With desde
                    // "12" there is no hyphen, so the whole string is used. split always returns
                    // at least one element, so index 0 exists even when desde is blank.
                    Text(
                        text = "Potrero ${item.potrero.ifBlank { item.desde.split("-")[0] }}",
                        color = BrownDark,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                Icon(
                    imageVector = Icons.Default.ArrowForward,
                    contentDescription = null,
                    tint = BrownPrimary,
                    modifier = Modifier.size(22.dp)
                )

                // Suggested Paddock
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = "PROPUESTA (ENTRA)",
                        color = TextLight,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Uses the same hasDestino test as the checkbox, so a lot shows a suggestion
                    // exactly when it can be marked.
                    if (hasDestino) {
                        Text(
                            text = "★ ${item.destino}",
                            color = StatusGreen,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Sugerida por descanso",
                            color = StatusGreen,
                            style = MaterialTheme.typography.labelSmall
                        )
                    } else {
                        Text(
                            text = "Sin parcela libre",
                            color = StatusRed,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // A third route to onEditMove, labelled for manual editing. Lots shown as having no
            // free plot have no checkbox, so this button is their visible way to get a
            // destination.
            Button(
                onClick = onEditMove,
                modifier = Modifier
                    .fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrownPrimary.copy(alpha = 0.12f)),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) {
                Text(
                    text = "✏️ Editar destino manualmente ▾",
                    color = BrownPrimary,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
