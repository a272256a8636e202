/*
 * Builds the card for recording herd additions and removals, with three forms chosen by an integer
 * subtype: 0 for births, 1 for surplus found in a count, and any other value for deaths and
 * shortfalls. Each field shows a value read from a State parameter. Each edit is written straight
 * to a matching view model field, so a change appears on screen only if the caller's State follows
 * that field. The open or closed state of every dropdown is a MutableState owned by the caller,
 * which this code sets and clears. Each form ends with a button that calls one of the view model's
 * ejecutar methods, and those methods act on whatever the fields hold at that moment.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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

import com.sollafen.ganadera.data.api.LoteV2
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.statusAmber
import com.sollafen.ganadera.ui.theme.statusBlue
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.white
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renders all three forms from one parameter list. The Nac parameters feed the birth form, the Exc
 * parameters feed the surplus form, and the b parameters feed the removal form. lotesList and
 * potrerosList are shared by the surplus and removal pickers, while lotesHembras feeds only the
 * birth picker. The four-state parameter types matter: the State values are only read, and the
 * MutableState flags are written.
 */
@Composable
internal fun ColumnScope.RegistrosRapidosAltasBajas(
    lotesHembras: List<LoteV2>,
    viewModel: PotreroViewModel,
    altasBajasSubTipo: State<Int>,
    aNacLote: State<String>,
    expandedLoteNac: MutableState<Boolean>,
    aNacSexo: State<String>,
    aNacCaravana: State<String>,
    aNacPeso: State<String>,
    aNacMadre: State<String>,
    aNacFecha: State<String>,
    aNacObs: State<String>,
    aExcLote: State<String>,
    expandedLoteExc: MutableState<Boolean>,
    lotesList: List<String>,
    aExcCantidad: State<String>,
    aExcPotrero: State<String>,
    expandedPotExc: MutableState<Boolean>,
    potrerosList: List<String>,
    aExcObs: State<String>,
    bSubTipo: State<String>,
    bLote: State<String>,
    expandedLoteBaja: MutableState<Boolean>,
    bCantidad: State<String>,
    bPotrero: State<String>,
    expandedPotBaja: MutableState<Boolean>,
    bCausa: State<String>,
    bCosto: State<String>
) {
    // Wraps everything in its own padded Column, with 14 dp between the header, the tab row and
    // the active form.
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(text = "📋 Registro de Altas y Bajas del Rodeo", color = brownDarker, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The three tab buttons write 0, 1 or 2 to viewModel.altasBajasSubTipo. Each one is
            // filled only when the subtype it reads equals its own number; otherwise it is white.
            // For example, a value of 2 fills the third button with statusRed and leaves the first
            // two white.
            Button(
                onClick = { viewModel.altasBajasSubTipo.value = 0 },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (altasBajasSubTipo.value == 0) statusGreen else Color.White),
                contentPadding = PaddingValues(6.dp, 6.dp)
            ) {
                // The Button content lambda supplies the RowScope receiver this helper needs, and
                // the helper is passed the same subtype State that is compared to 0 above.
                TabAltasNacimiento(
                    altasBajasSubTipo = altasBajasSubTipo
                )
            }
            Button(
                onClick = { viewModel.altasBajasSubTipo.value = 1 },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (altasBajasSubTipo.value == 1) statusBlue else Color.White),
                contentPadding = PaddingValues(6.dp, 6.dp)
            ) {
                TabAltasExcedente(
                    altasBajasSubTipo = altasBajasSubTipo
                )
            }
            Button(
                onClick = { viewModel.altasBajasSubTipo.value = 2 },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (altasBajasSubTipo.value == 2) statusRed else Color.White),
                contentPadding = PaddingValues(6.dp, 6.dp)
            ) {
                TabAltasBajas(
                    altasBajasSubTipo = altasBajasSubTipo
                )
            }
        }

        // Only 0 and 1 are tested exactly. Any other value, such as 2, 5 or -1, falls through to
        // the removal form in the final else.
        if (altasBajasSubTipo.value == 0) {
            Text(text = "🐣 Alta por Nacimiento (Ternero/a)", color = statusGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The lot picker and its note appear only when at least one female lot exists. With an
            // empty list, the warning surface below takes their place, and the submit button stays
            // disabled.
            if (lotesHembras.isNotEmpty()) {
                // Matches the stored lot id against the female lots. When nothing matches, for
                // example a blank value or an id no longer in the list, the field falls back to
                // showing the raw stored value after the "Lote hembra:" prefix.
                val lote = lotesHembras.find { it.id == aNacLote.value }
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Read-only field; tapping it opens the lot picker
                    OutlinedTextField(
                        value = if (lote != null) "Lote ${lote.id} - ${lote.categoria} (♀ Hembras)" else "Lote hembra: ${aNacLote.value}",
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().clickable { expandedLoteNac.value = true },
                        readOnly = true,
                        label = {
                            LoteNacLabel()
                        },
                        trailingIcon = {
                            LoteNacTrailingIcon(
                                expandedLoteNac = expandedLoteNac
                            )
                        }
                    )
                    // The menu is anchored inside the same Box as the field. Tapping outside it
                    // clears the flag. The item helper receives the flag and the view model, so it
                    // can record a choice and close the menu.
                    DropdownMenu(
                        expanded = expandedLoteNac.value,
                        onDismissRequest = { expandedLoteNac.value = false }
                    ) {
                        LoteNacDropdownItems(
                            lotesHembras = lotesHembras,
                            viewModel = viewModel,
                            expandedLoteNac = expandedLoteNac
                        )
                    }
                }
                // Shown only in the non-empty branch, directly under the picker, on a
                // half-transparent tinted background.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFFFCE4EC).copy(alpha = 0.5f)
                ) {
                    LoteNacSurfaceContent()
                }
            } else {
                // Takes the place of the picker when lotesHembras is empty, drawn with a tinted
                // fill and a one-dp border.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFFFEBEE),
                    border = BorderStroke(1.dp, Color(0xFFFFCDD2))
                ) {
                    LoteNacEmptyContent()
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Sex is stored as the literal strings "Macho" and "Hembra". Highlighting is an
                // exact comparison, so a blank or any other value leaves both buttons white.
                Button(
                    onClick = { viewModel.altaNacSexo.value = "Macho" },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (aNacSexo.value == "Macho") statusBlue else Color.White)
                ) {
                    // Runs inside the Button's RowScope and is passed the sex State used for the
                    // highlight check above.
                    SexoContentMacho(
                        aNacSexo = aNacSexo
                    )
                }
                Button(
                    onClick = { viewModel.altaNacSexo.value = "Hembra" },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (aNacSexo.value == "Hembra") Color(0xFFC2185B) else Color.White)
                ) {
                    SexoContentHembra(
                        aNacSexo = aNacSexo
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The ear-tag text is stored exactly as typed, with no filtering, in one line.
                OutlinedTextField(
                    value = aNacCaravana.value,
                    onValueChange = { viewModel.altaNacCaravana.value = it },
                    modifier = Modifier.weight(1f),
                    label = {
                        CaravanaLabel()
                    },
                    placeholder = {
                        CaravanaPlaceholder()
                    },
                    singleLine = true
                )
                // Only the keyboard type is set here. onValueChange stores the text unchanged, so
                // a value such as "12.5" reaches altaNacPeso as typed. The quantity and cost
                // fields behave differently because they strip non-digits.
                OutlinedTextField(
                    value = aNacPeso.value,
                    onValueChange = { viewModel.altaNacPeso.value = it },
                    modifier = Modifier.weight(1f),
                    label = {
                        PesoLabel()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedTextField(
                    value = aNacMadre.value,
                    onValueChange = { viewModel.altaNacMadre.value = it },
                    modifier = Modifier.weight(1f),
                    label = {
                        MadreLabel()
                    },
                    placeholder = {
                        MadrePlaceholder()
                    },
                    singleLine = true
                )
                // A blank date is shown as today's date
                val fechaHoy = aNacFecha.value.ifBlank { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()) }
                // While altaNacFecha is blank, the field shows today's date in the dd/MM/yyyy
                // pattern, but nothing is written until the user edits. Submitting untouched
                // therefore leaves the stored date blank. Clearing the field stores an empty
                // string, which makes today's date reappear, so the displayed field can never look
                // empty.
                OutlinedTextField(
                    value = fechaHoy,
                    onValueChange = { viewModel.altaNacFecha.value = it },
                    modifier = Modifier.weight(1f),
                    label = {
                        FechaLabel()
                    },
                    singleLine = true
                )
            }
            // This field has no singleLine setting, so observations can span several lines, and
            // the text is stored unchanged.
            OutlinedTextField(
                value = aNacObs.value,
                onValueChange = { viewModel.altaNacObs.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    ObsLabel()
                }
            )
            // The button is enabled only when female lots exist and the selected lot id is not
            // blank. A non-blank id that matches no lot still enables it.
            Button(
                onClick = { viewModel.ejecutarAltaNacimiento() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = lotesHembras.isNotEmpty() && aNacLote.value.isNotBlank(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = statusGreen)
            ) {
                // Runs in the Button's RowScope, with no parameters.
                AltaNacimientoButtonLabel()
            }
        } else if (altasBajasSubTipo.value == 1) {
            // The header uses statusBlue, like the surplus tab and its submit button.
            Text(text = "➕ Alta por Excedente (Diferencia de Recuento)", color = statusBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The read-only field shows the stored lot after a "Lote:" prefix. A blank
                    // selection shows only the prefix. Tapping anywhere on the field opens the
                    // menu.
                    OutlinedTextField(
                        value = "Lote: ${aExcLote.value}",
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().clickable { expandedLoteExc.value = true },
                        readOnly = true,
                        trailingIcon = {
                            LoteExcTrailingIcon(
                                expandedLoteExc = expandedLoteExc
                            )
                        }
                    )
                    DropdownMenu(
                        expanded = expandedLoteExc.value,
                        onDismissRequest = { expandedLoteExc.value = false }
                    ) {
                        // Receives the shared string list of lots rather than lotesHembras, so
                        // every lot is offered here.
                        LoteExcDropdownItems(
                            lotesList = lotesList,
                            viewModel = viewModel,
                            expandedLoteExc = expandedLoteExc
                        )
                    }
                }
                // Non-digits are removed on every keystroke. For example, "12a3" becomes "123" and
                // "-5" becomes "5". The value stays a string, so leading zeros as in "007" are
                // kept, and an empty input stays empty.
                OutlinedTextField(
                    value = aExcCantidad.value,
                    onValueChange = { viewModel.altaExcCantidad.value = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    label = {
                        CantidadExcLabel()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The paddock field follows the same read-only, tap-to-open pattern, and shows the
                // stored value after "Potrero detectado:".
                OutlinedTextField(
                    value = "Potrero detectado: ${aExcPotrero.value}",
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().clickable { expandedPotExc.value = true },
                    readOnly = true,
                    trailingIcon = {
                        PotreroExcTrailingIcon(
                            expandedPotExc = expandedPotExc
                        )
                    }
                )
                DropdownMenu(
                    expanded = expandedPotExc.value,
                    onDismissRequest = { expandedPotExc.value = false }
                ) {
                    // Receives the shared paddock list and the view model, along with the flag
                    // that controls this menu.
                    PotreroExcDropdownItems(
                        potrerosList = potrerosList,
                        viewModel = viewModel,
                        expandedPotExc = expandedPotExc
                    )
                }
            }
            // The observations field has no filtering and no single-line limit.
            OutlinedTextField(
                value = aExcObs.value,
                onValueChange = { viewModel.altaExcObs.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    ObsExcLabel()
                }
            )
            // Unlike the birth button, this one has no enabled condition. It can be pressed while
            // the lot, quantity or paddock are blank, and every check is left to
            // ejecutarAltaExcedente.
            Button(
                onClick = { viewModel.ejecutarAltaExcedente() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = statusBlue)
            ) {
                AltaExcedenteButtonLabel()
            }
        } else {
            // The header shown for every subtype value other than 0 and 1.
            Text(text = "⚠️ Registro de Bajas y Faltantes", color = statusRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This button writes "Mortandad" and is highlighted only on an exact match of that
                // string.
                Button(
                    onClick = { viewModel.bajaSubTipo.value = "Mortandad" },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (bSubTipo.value == "Mortandad") statusRed else Color.White)
                ) {
                    BajaTabMortandad(
                        bSubTipo = bSubTipo
                    )
                }
                // This button writes "Faltante por Recoluta", but its highlight uses
                // contains("Faltante"). Any subtype holding that word lights it, for example
                // "Faltante" alone. A blank subtype lights neither button.
                Button(
                    onClick = { viewModel.bajaSubTipo.value = "Faltante por Recoluta" },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = if (bSubTipo.value.contains("Faltante")) statusAmber else Color.White)
                ) {
                    // Runs in the Button's RowScope and receives the removal subtype State.
                    BajaTabFaltante(
                        bSubTipo = bSubTipo
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The lot field uses the same prefix-and-tap pattern as the surplus form, but
                    // with its own flag, expandedLoteBaja.
                    OutlinedTextField(
                        value = "Lote: ${bLote.value}",
                        onValueChange = {},
                        modifier = Modifier.fillMaxWidth().clickable { expandedLoteBaja.value = true },
                        readOnly = true,
                        trailingIcon = {
                            LoteBajaTrailingIcon(
                                expandedLoteBaja = expandedLoteBaja
                            )
                        }
                    )
                    DropdownMenu(
                        expanded = expandedLoteBaja.value,
                        onDismissRequest = { expandedLoteBaja.value = false }
                    ) {
                        // Draws from the same lotesList as the surplus picker, so both forms offer
                        // identical choices.
                        LoteBajaDropdownItems(
                            lotesList = lotesList,
                            viewModel = viewModel,
                            expandedLoteBaja = expandedLoteBaja
                        )
                    }
                }
                // Keeps digits only, just like the surplus quantity. For example, "3 cab" becomes
                // "3".
                OutlinedTextField(
                    value = bCantidad.value,
                    onValueChange = { viewModel.bajaCantidad.value = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    label = {
                        CantidadBajaLabel()
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The paddock field shows the stored value after "Potrero:" and opens its own menu
                // through expandedPotBaja.
                OutlinedTextField(
                    value = "Potrero: ${bPotrero.value}",
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().clickable { expandedPotBaja.value = true },
                    readOnly = true,
                    trailingIcon = {
                        PotreroBajaTrailingIcon(
                            expandedPotBaja = expandedPotBaja
                        )
                    }
                )
                DropdownMenu(
                    expanded = expandedPotBaja.value,
                    onDismissRequest = { expandedPotBaja.value = false }
                ) {
                    // Receives the shared paddock list, the view model and this form's own
                    // expansion flag.
                    PotreroBajaDropdownItems(
                        potrerosList = potrerosList,
                        viewModel = viewModel,
                        expandedPotBaja = expandedPotBaja
                    )
                }
            }
            // The cause text is stored unchanged. The label helper is passed the removal subtype,
            // so the label can vary with the tab selected.
            OutlinedTextField(
                value = bCausa.value,
                onValueChange = { viewModel.bajaCausa.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    BajaCausaLabel(
                        bSubTipo = bSubTipo
                    )
                }
            )
            // The cost field keeps digits only. Separators are dropped, so "1.500" becomes "1500"
            // and "12,50" becomes "1250", which changes its magnitude.
            OutlinedTextField(
                value = bCosto.value,
                onValueChange = { viewModel.bajaCosto.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    CostoLabel()
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            // The button is statusRed only for an exact "Mortandad". Every other value, including
            // blank and the "Faltante" ones, gives statusAmber. It has no enabled condition.
            Button(
                onClick = { viewModel.ejecutarBajaV2() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (bSubTipo.value == "Mortandad") statusRed else statusAmber)
            ) {
                // The label helper receives the quantity State, so the button text can depend on
                // the entered count.
                BajaButtonLabel(
                    bCantidad = bCantidad
                )
            }
        }
    }
}

/**
 * Used as the content of the subtype-0 tab button. The RowScope receiver comes from that Button's
 * content lambda.
 */
@Composable
private fun RowScope.TabAltasNacimiento(altasBajasSubTipo: State<Int>) {
    NacimientoButtonLabel(altasBajasSubTipo)
}

/**
 * Used as the content of the subtype-1 tab button, and given the same subtype State.
 */
@Composable
private fun RowScope.TabAltasExcedente(altasBajasSubTipo: State<Int>) {
    ExcedenteButtonLabel(altasBajasSubTipo)
}

/**
 * Used as the content of the third tab button, the one that writes 2.
 */
@Composable
private fun RowScope.TabAltasBajas(altasBajasSubTipo: State<Int>) {
    BajasButtonLabel(altasBajasSubTipo)
}

/**
 * The content of the "Macho" button, which receives the sex State.
 */
@Composable
private fun RowScope.SexoContentMacho(aNacSexo: State<String>) {
    Text("♂ Macho", color = if (aNacSexo.value == "Macho") white else brownDarker, fontWeight = FontWeight.Bold)
}

/**
 * The content of the "Hembra" button, which receives the same State.
 */
@Composable
private fun RowScope.SexoContentHembra(aNacSexo: State<String>) {
    Text("♀ Hembra", color = if (aNacSexo.value == "Hembra") white else brownDarker, fontWeight = FontWeight.Bold)
}

/**
 * The content of the button that writes "Mortandad".
 */
@Composable
private fun RowScope.BajaTabMortandad(bSubTipo: State<String>) {
    MortandadButtonLabel(bSubTipo)
}

/**
 * The content of the button that writes "Faltante por Recoluta".
 */
@Composable
private fun RowScope.BajaTabFaltante(bSubTipo: State<String>) {
    Text("Faltante", color = if (bSubTipo.value.contains("Faltante")) white else brownDarker, fontWeight = FontWeight.Bold)
}

/**
 * Passed as the label slot of the female-lot field.
 */
@Composable
private fun LoteNacLabel() {
    Text("Lote de la madre")
}

/**
 * Passed as the trailing icon of the female-lot field, with that field's expansion flag.
 */
@Composable
private fun LoteNacTrailingIcon(expandedLoteNac: MutableState<Boolean>) {
    ExpandIcon(expandedLoteNac)
}

/**
 * Called inside the female-lot DropdownMenu with only the female lots, the view model and the menu
 * flag.
 */
@Composable
private fun LoteNacDropdownItems(
    lotesHembras: List<LoteV2>,
    viewModel: PotreroViewModel,
    expandedLoteNac: MutableState<Boolean>
) {
    lotesHembras.forEach { l -> DropdownMenuItem(text = { Text("Lote ${l.id} - ${l.categoria}") }, onClick = { viewModel.altaNacLote.value = l.id; expandedLoteNac.value = false }) }
}

/**
 * Placed inside the tinted Surface under the female-lot picker.
 */
@Composable
private fun LoteNacSurfaceContent() {
    Text("♀ Solo se listan los lotes de hembras (posibles madres).", modifier = Modifier.padding(8.dp), color = Color(0xFFC2185B), fontSize = 11.sp)
}

/**
 * Placed inside the bordered Surface shown when no female lot exists.
 */
@Composable
private fun LoteNacEmptyContent() {
    Text("No hay lotes de hembras cargados: no se puede registrar un nacimiento.", modifier = Modifier.padding(12.dp), color = statusRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Used as the label of the ear-tag field.
 */
@Composable
private fun CaravanaLabel() {
    Text("Caravana")
}

/**
 * Used as the placeholder of the ear-tag field, which appears while it is empty.
 */
@Composable
private fun CaravanaPlaceholder() {
    Text("Ej: 1234")
}

/**
 * Used as the label of the weight field.
 */
@Composable
private fun PesoLabel() {
    Text("Peso (kg)")
}

/**
 * Used as the label of the mother field.
 */
@Composable
private fun MadreLabel() {
    Text("Caravana madre")
}

/**
 * Used as the placeholder of the mother field.
 */
@Composable
private fun MadrePlaceholder() {
    Text("Opcional")
}

/**
 * Used as the label of the date field, which defaults to today when blank.
 */
@Composable
private fun FechaLabel() {
    Text("Fecha")
}

/**
 * Used as the label of the birth observations field.
 */
@Composable
private fun ObsLabel() {
    Text("Observaciones")
}

/**
 * Used as the content of the birth submit button, inside its RowScope.
 */
@Composable
private fun RowScope.AltaNacimientoButtonLabel() {
    Text("REGISTRAR NACIMIENTO", color = white, fontWeight = FontWeight.Bold)
}

/**
 * Used as the trailing icon of the surplus lot field, with that field's flag.
 */
@Composable
private fun LoteExcTrailingIcon(expandedLoteExc: MutableState<Boolean>) {
    ExpandIcon(expandedLoteExc)
}

/**
 * Called inside the surplus lot menu with the shared lot list.
 */
@Composable
private fun LoteExcDropdownItems(
    lotesList: List<String>,
    viewModel: PotreroViewModel,
    expandedLoteExc: MutableState<Boolean>
) {
    lotesList.forEach { id -> DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.altaExcLote.value = id; expandedLoteExc.value = false }) }
}

/**
 * Used as the label of the digits-only surplus quantity field.
 */
@Composable
private fun CantidadExcLabel() {
    Text("Cantidad")
}

/**
 * Used as the trailing icon of the detected-paddock field.
 */
@Composable
private fun PotreroExcTrailingIcon(expandedPotExc: MutableState<Boolean>) {
    ExpandIcon(expandedPotExc)
}

/**
 * Called inside the surplus paddock menu with the shared paddock list.
 */
@Composable
private fun PotreroExcDropdownItems(
    potrerosList: List<String>,
    viewModel: PotreroViewModel,
    expandedPotExc: MutableState<Boolean>
) {
    potrerosList.forEach { id -> DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.altaExcPotrero.value = id; expandedPotExc.value = false }) }
}

/**
 * Used as the label of the surplus observations field.
 */
@Composable
private fun ObsExcLabel() {
    Text("Observaciones")
}

/**
 * Used as the content of the surplus submit button.
 */
@Composable
private fun RowScope.AltaExcedenteButtonLabel() {
    Text("REGISTRAR EXCEDENTE", color = white, fontWeight = FontWeight.Bold)
}

/**
 * Used as the trailing icon of the removal lot field.
 */
@Composable
private fun LoteBajaTrailingIcon(expandedLoteBaja: MutableState<Boolean>) {
    ExpandIcon(expandedLoteBaja)
}

/**
 * Called inside the removal lot menu with the shared lot list.
 */
@Composable
private fun LoteBajaDropdownItems(
    lotesList: List<String>,
    viewModel: PotreroViewModel,
    expandedLoteBaja: MutableState<Boolean>
) {
    lotesList.forEach { id -> DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.bajaLote.value = id; expandedLoteBaja.value = false }) }
}

/**
 * Used as the label of the digits-only removal quantity field.
 */
@Composable
private fun CantidadBajaLabel() {
    Text("Cantidad")
}

/**
 * Used as the trailing icon of the removal paddock field.
 */
@Composable
private fun PotreroBajaTrailingIcon(expandedPotBaja: MutableState<Boolean>) {
    ExpandIcon(expandedPotBaja)
}

/**
 * Called inside the removal paddock menu with the shared paddock list.
 */
@Composable
private fun PotreroBajaDropdownItems(
    potrerosList: List<String>,
    viewModel: PotreroViewModel,
    expandedPotBaja: MutableState<Boolean>
) {
    potrerosList.forEach { id -> DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.bajaPotrero.value = id; expandedPotBaja.value = false }) }
}

/**
 * Used as the label of the cause field, and given the removal subtype State.
 */
@Composable
private fun BajaCausaLabel(bSubTipo: State<String>) {
    Text(if (bSubTipo.value == "Mortandad") "Causa de la muerte" else "Motivo del faltante")
}

/**
 * Used as the label of the digits-only cost field.
 */
@Composable
private fun CostoLabel() {
    Text("Costo estimado (Gs)")
}

/**
 * Used as the content of the removal submit button, and given the quantity State.
 */
@Composable
private fun RowScope.BajaButtonLabel(bCantidad: State<String>) {
    Text("REGISTRAR BAJA (${bCantidad.value.toIntOrNull() ?: 1} cab.)", color = white, fontWeight = FontWeight.Bold)
}
