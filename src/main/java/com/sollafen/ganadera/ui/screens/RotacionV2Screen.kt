/*
 * Draws the form for moving a herd lot from one paddock to another, and keeps every field's value
 * in PotreroViewModel rather than in the screen. Each input calls a setRotacion* method, and the
 * screen redraws from the StateFlows it collects. Lot and paddock choices come from the dashboard
 * state, with fixed lists used when that data is missing. Head counts feed a live difference, and
 * the accept button hands the view model to PotreroPrimaryButton together with a callback that
 * calls registrarRotacion. A status badge at the top shows the result held in
 * operacionResultState.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.components.StatusBadge
import com.sollafen.ganadera.ui.theme.BgCard
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.theme.BorderColor
import com.sollafen.ganadera.ui.theme.BrandAccent
import com.sollafen.ganadera.ui.theme.BrandPrimary
import com.sollafen.ganadera.ui.theme.TextMuted
import com.sollafen.ganadera.ui.theme.TextPrimary
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

// ── Pantalla principal ────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun RotacionV2Screen(
    viewModel: PotreroViewModel,
    onBack: () -> Unit = {},
    onNavigateRegistros: () -> Unit = {},
) {
    // collectAsState with no initial value reads from StateFlows, so each field starts from the
    // view model's current value. Any emission redraws the screen, so the view model is the only
    // source of truth for the form.
    val dashboard         by viewModel.dashboardV2State.collectAsState()
    val operacionResult   by viewModel.operacionResultState.collectAsState()
    val lote              by viewModel.rotacionLote.collectAsState()
    val origen            by viewModel.rotacionOrigen.collectAsState()
    val destino           by viewModel.rotacionDestino.collectAsState()
    val teoricas          by viewModel.rotacionCabezasTeoricas.collectAsState()
    val contadas          by viewModel.rotacionCabezasContadas.collectAsState()
    val alturaSalida      by viewModel.rotacionAlturaSalida.collectAsState()
    val alturaEntrada     by viewModel.rotacionAlturaEntrada.collectAsState()
    val observaciones     by viewModel.rotacionObservaciones.collectAsState()

    // These exact strings are what the chips pass to the setters and what selection is compared
    // against. Editing a label therefore also changes the value that gets stored.
    val alturasSalida  = listOf("Óptimo (>25 cm)", "Ajustado (15-25 cm)", "Sobre-pastoreado (<15 cm)")
    val alturasEntrada = listOf("Alto (>60 cm)", "Óptimo (40-60 cm)", "Bajo (<40 cm)")

    // Datos desde API — fallback fijo si no hay datos
    val lotesIds = remember(dashboard) {
        (dashboard as? UiState.Success)?.data?.lotes?.map { it.id }
            ?.takeIf { it.isNotEmpty() } ?: listOf("L01", "L02")
    }
    // remember(dashboard) rebuilds the id list only when the dashboard state object changes. Any
    // state other than Success, or an empty potreros list, falls back to the fixed ids, just as
    // lotesIds does above.
    val potrerosIds = remember(dashboard) {
        (dashboard as? UiState.Success)?.data?.potreros?.map { it.id }
            ?.takeIf { it.isNotEmpty() } ?: listOf("P01", "P02", "P03", "P04", "P05", "P06")
    }

    // The open or closed state of each menu lives only in this composition, not in the view model,
    // because it is pure view state.
    val loteDropdown    = remember { mutableStateOf(false) }
    val destinoDropdown = remember { mutableStateOf(false) }

    // This is recomputed on every recomposition from the two collected counts. For example, 48
    // counted against 50 theoretical gives -2.
    val diferencia     = contadas - teoricas

    // The 90 dp bottom content padding keeps the last item, the accept button, clear of the bottom
    // edge when scrolled to the end.
    LazyColumn(
        modifier            = Modifier
            .fillMaxSize()
            .background(BgMain)
            .padding(horizontal = 16.dp),
        contentPadding      = PaddingValues(top = 16.dp, bottom = 90.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item {
            Text(
                "NUEVA ROTACION",
                fontSize   = 20.sp,
                fontWeight = FontWeight.ExtraBold,
                color      = TextPrimary,
            )
        }

        item {
            // Binding to res is needed because operacionResult is a delegated property, and Kotlin
            // cannot smart-cast it. Any state other than Success or Error renders a zero-height
            // spacer, so the item stays in the list without taking space.
            when (val res = operacionResult) {
                is UiState.Success -> StatusBadge(res.data)
                is UiState.Error   -> StatusBadge(res.message, isError = true)
                else               -> Spacer(Modifier.height(0.dp))
            }
        }

        item {
            SectionCard(title = "MANADA A MOVER") {
                ExposedDropdownMenuBox(
                    expanded         = loteDropdown.value,
                    onExpandedChange = { loteDropdown.value = !loteDropdown.value },
                ) {
                    // The field is read-only with a no-op onValueChange, so lote can only change
                    // through the menu below. menuAnchor ties the menu's position and width to
                    // this field.
                    OutlinedTextField(
                        value         = lote,
                        onValueChange = {},
                        readOnly      = true,
                        label         = { Text("Lote a mover") },
                        trailingIcon  = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = loteDropdown.value) },
                        singleLine    = true,
                        shape         = RoundedCornerShape(8.dp),
                        modifier      = Modifier.fillMaxWidth().menuAnchor(),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = BrandPrimary,
                            unfocusedBorderColor = BorderColor,
                        ),
                    )
                    // Dismissing, for example by tapping outside, only closes the menu and leaves
                    // the current lot as it is.
                    ExposedDropdownMenu(expanded = loteDropdown.value, onDismissRequest = { loteDropdown.value = false }) {
                        // Choosing an item stores the id in the view model first and then closes
                        // the menu.
                        lotesIds.forEach { id ->
                            DropdownMenuItem(text = { Text(id) }, onClick = {
                                viewModel.setRotacionLote(id); loteDropdown.value = false
                            })
                        }
                    }
                }
                // teoricas is shown exactly as the view model holds it, and this screen never
                // changes it.
                DetailRow("Manada teórica:", "$teoricas cabezas")
                Spacer(Modifier.height(8.dp))

                // No menu or editing exists here, so the origin shown always comes from the
                // rotacionOrigen flow.
                OutlinedTextField(
                    value = origen,
                    onValueChange = {}, readOnly = true,
                    label = { Text("De...") },
                    singleLine = true, shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                    colors   = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandPrimary, unfocusedBorderColor = BorderColor),
                )

                // The destination picker works like the lot picker, with its own expanded flag so
                // the two menus open independently.
                ExposedDropdownMenuBox(
                    expanded         = destinoDropdown.value,
                    onExpandedChange = { destinoDropdown.value = !destinoDropdown.value },
                ) {
                    OutlinedTextField(
                        value = destino,
                        onValueChange = {}, readOnly = true,
                        label = { Text("Hacia...") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(destinoDropdown.value) },
                        singleLine = true, shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.fillMaxWidth().menuAnchor(),
                        colors   = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandPrimary, unfocusedBorderColor = BorderColor),
                    )
                    ExposedDropdownMenu(expanded = destinoDropdown.value, onDismissRequest = { destinoDropdown.value = false }) {
                        // The current origin is removed from the choices, so a destination equal
                        // to the origin cannot be picked from here. With origen "P03", the menu
                        // lists P01, P02, P04, P05 and P06. With a blank origin, every id is
                        // listed.
                        potrerosIds.filter { it != origen }.forEach { id ->
                            DropdownMenuItem(text = { Text(id) }, onClick = {
                                viewModel.setRotacionDestino(id); destinoDropdown.value = false
                            })
                        }
                    }
                }
            }
        }

        item {
            SectionCard(title = "DESTINO Y BIOMETRIA") {
                // The origin id is put into the header, so a blank origin shows as empty
                // parentheses.
                Text("ESTADO DE FORRAJE — SALIDA ($origen)", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = TextMuted)
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Selection is single-choice by string equality with alturaSalida. Tapping the
                    // chip that is already selected calls the setter with the same value again.
                    alturasSalida.forEach { h ->
                        FilterChip(
                            selected = alturaSalida == h,
                            onClick  = { viewModel.setRotacionAlturaSalida(h) },
                            label    = { Text(h, fontSize = 11.sp) },
                            colors   = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = BrandPrimary.copy(alpha = 0.15f),
                                selectedLabelColor     = BrandPrimary,
                            ),
                        )
                    }
                }

                Text("ESTADO DE FORRAJE — ENTRADA ($destino)", fontSize = 10.sp, fontWeight = FontWeight.Bold, color = TextMuted)
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This is the same single-choice pattern for the entry pasture, set apart
                    // visually by BrandAccent.
                    alturasEntrada.forEach { h ->
                        FilterChip(
                            selected = alturaEntrada == h,
                            onClick  = { viewModel.setRotacionAlturaEntrada(h) },
                            label    = { Text(h, fontSize = 11.sp) },
                            colors   = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = BrandAccent.copy(alpha = 0.15f),
                                selectedLabelColor     = BrandAccent,
                            ),
                        )
                    }
                }
            }
        }

        item {
            // A plus sign is added only for zero or positive values, because negative numbers
            // already carry their minus. For example, 0 shows as "+0", 52 against 50 shows as
            // "+2", and 48 against 50 shows as "-2".
            SectionCard(title = "RESUMEN") {
                DetailRow(
                    "Diferencia:",
                    if (diferencia >= 0) "+$diferencia" else "$diferencia",
                )
                // The trailing lambda supplies the right-hand cell. Here that cell is an editable
                // field instead of a fixed value.
                DoubleStatRow(
                    leftLabel  = "CABEZAS TEORICAS",
                    leftValue  = teoricas.toString(),
                    rightLabel = "CABEZAS CONTADAS",
                ) {
                    // The field always shows contadas.toString(), and any text that does not parse
                    // is stored as 0. Clearing the field shows "0", typing "12a" turns it into
                    // "0", and typing 5 after "0" gives "05", which stores 5. Text such as "-3"
                    // parses and is stored as -3, which keeps the accept button disabled.
                    OutlinedTextField(
                        value         = contadas.toString(),
                        onValueChange = { v -> viewModel.setCabezasContadas(v.toIntOrNull() ?: 0) },
                        singleLine    = true,
                        shape         = RoundedCornerShape(8.dp),
                        textStyle     = TextStyle(
                            fontSize   = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color      = TextPrimary,
                        ),
                        modifier      = Modifier.fillMaxWidth(),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = BrandPrimary,
                            unfocusedBorderColor = BorderColor,
                        ),
                    )
                }
                // ifBlank replaces an empty or whitespace-only value with a dash for display only.
                // The stored value is not changed.
                DetailRow("Lote:", lote.ifBlank { "—" })
                DetailRow("Origen:", origen.ifBlank { "—" })
                // This only calls onBack, which does nothing by default. No rotation field in the
                // view model is reset here.
                PotreroSecondaryButton(texto = "CANCELAR", onClick = onBack, modifier = Modifier.fillMaxWidth())
                // Every keystroke is written straight to the view model, so the notes survive as
                // long as the view model keeps them.
                PotreroTextField(
                    value         = observaciones,
                    onValueChange = { viewModel.setRotacionObservaciones(it) },
                    placeholder   = "Observaciones adicionales...",
                )
            }
        }

        item {
            // Recount panel: a shortfall or surplus fills the Bajas or Excedente form and opens
            // Registros through onNavigateRegistros.
            RotacionItemCard(diferencia, viewModel, viewModel.rotacionCabezasTeoricas.collectAsState(), viewModel.rotacionCabezasContadas.collectAsState(), viewModel.rotacionLote.collectAsState(), viewModel.rotacionOrigen.collectAsState(), onNavigateRegistros, viewModel.rotacionObservaciones.collectAsState())
        }

        item {
            // The button is enabled only when both paddocks are set, they differ, and the count is
            // positive. For example, P01 to P02 with 0 counted stays disabled. The
            // origin-equals-destination check still matters because destino is read from the view
            // model and could already match the origin.
            PotreroPrimaryButton(
                texto   = "ACEPTAR MOVIMIENTO",
                modelo  = viewModel,
                logicaCallback = { m -> m.ejecutarRotacionV2() },
                enabled = origen.isNotBlank() && destino.isNotBlank()
                        && origen != destino && contadas > 0,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// ── Piezas del formulario ─────────────────────────────────────────────────────

@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(14.dp),
        colors   = CardDefaults.cardColors(containerColor = BgCard),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = TextMuted)
            content()
        }
    }
}

@Composable
internal fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = TextMuted)
        Text(value, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
    }
}

/** Dos celdas: la izquierda muestra un valor fijo, la derecha lo que el llamador ponga. */
@Composable
private fun DoubleStatRow(leftLabel: String, leftValue: String, rightLabel: String, right: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f)) {
            Text(leftLabel, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = TextMuted)
            Text(leftValue, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        }
        Column(Modifier.weight(1f)) {
            Text(rightLabel, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = TextMuted)
            right()
        }
    }
}

@Composable
private fun PotreroTextField(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value         = value,
        onValueChange = onValueChange,
        placeholder   = { Text(placeholder) },
        shape         = RoundedCornerShape(8.dp),
        modifier      = Modifier.fillMaxWidth(),
        colors        = OutlinedTextFieldDefaults.colors(focusedBorderColor = BrandPrimary, unfocusedBorderColor = BorderColor),
    )
}

/** Al pulsar, pasa el view model a logicaCallback. */
@Composable
private fun PotreroPrimaryButton(
    texto: String,
    modelo: PotreroViewModel,
    logicaCallback: (PotreroViewModel) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick  = { logicaCallback(modelo) },
        enabled  = enabled,
        modifier = modifier.height(52.dp),
        shape    = RoundedCornerShape(10.dp),
        colors   = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
    ) { Text(texto, fontWeight = FontWeight.Bold) }
}

@Composable
private fun PotreroSecondaryButton(texto: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(10.dp)) {
        Text(texto, fontWeight = FontWeight.Bold, color = BrandPrimary)
    }
}
