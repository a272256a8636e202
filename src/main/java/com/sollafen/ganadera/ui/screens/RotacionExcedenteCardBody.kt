/*
 * Renders the headcount step of a pasture rotation: a row to adjust the counted head, a status
 * panel chosen by the sign of `diferencia`, and a free-text observations field. Data flows one
 * way. Displayed values come from the `State` parameters, and every edit goes back through
 * `viewModel`, so the screen changes only after the ViewModel updates those states and Compose
 * recomposes. `diferencia` is supplied by the caller rather than computed here. Zero shows a
 * confirmation, a negative value offers to record the missing head as bajas with a chosen reason,
 * and a positive value offers to import the extra head as altas.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.DangerRed
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusAmber
import com.sollafen.ganadera.ui.theme.statusBlue
import com.sollafen.ganadera.ui.theme.dividerColor
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusYellow
import com.sollafen.ganadera.ui.theme.statusYellowDark
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * Reads `cabezasTeoricas`, `cabezasContadas`, `loteSeleccionado`, `potOrigen` and `observaciones`
 * through `.value`, so each read subscribes this composable to that state. The action buttons
 * receive `onNavigateToRegistrosAltasBajas` only as an `onSuccess` argument, so navigation happens
 * only if the ViewModel invokes it.
 */
@Composable
fun RotacionExcedenteCardBody(
    diferencia: Int,
    viewModel: PotreroViewModel,
    cabezasTeoricas: State<Int>,
    cabezasContadas: State<Int>,
    loteSeleccionado: State<String?>,
    potOrigen: State<String?>,
    onNavigateToRegistrosAltasBajas: () -> Unit,
    observaciones: State<String>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "3. Recuento de Hacienda al Rotar",
                fontWeight = FontWeight.Bold,
                color = brownDarker,
                fontSize = 15.sp
            )
            // Shows the theoretical count next to the title so it can be compared with the
            // editable counted value in the row below.
            Text(
                "Teóricas: ${cabezasTeoricas.value} cab.",
                color = textLight,
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One number serves as both the corner radius and the horizontal content padding, in
            // dp, for all four step buttons, so they stay visually consistent.
            val bSize = 8f
            // Each step button passes a fixed delta to `ajustarCabezasContadas`. No bounds check
            // is done here, so any limit on the resulting count depends on the ViewModel.
            FilledTonalButton(
                onClick = { viewModel.ajustarCabezasContadas(-5) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(bSize.dp),
                contentPadding = PaddingValues(horizontal = bSize.dp, vertical = 0.dp)
            ) { Text("-5", fontSize = 11.sp) }
            FilledTonalButton(
                onClick = { viewModel.ajustarCabezasContadas(-1) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(bSize.dp),
                contentPadding = PaddingValues(horizontal = bSize.dp, vertical = 0.dp)
            ) { Text("-1", fontSize = 11.sp) }
            
            // The field is controlled: its text is always rebuilt from `cabezasContadas`, not from
            // the keystrokes. For example, typing "1a2" filters to "12" and stores 12. Typing a
            // leading zero, as in "012", stores 12 and displays "12". Clearing the field stores 0
            // and displays "0". A digit string too large for an `Int` makes `toIntOrNull` return
            // null, so 0 is stored.
            OutlinedTextField(
                value = cabezasContadas.value.toString(),
                onValueChange = { newValue ->
                    // Solo se toman los dígitos; un campo vacío cuenta como 0
                    val filtered = newValue.filter { it.isDigit() }
                    viewModel.setCabezasContadas(filtered.toIntOrNull() ?: 0)
                },
                modifier = Modifier.weight(2f),
                textStyle = LocalTextStyle.current.copy(fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, color = brownDarker),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = brownPrimary,
                    unfocusedBorderColor = dividerColor
                )
            )

            FilledTonalButton(
                onClick = { viewModel.ajustarCabezasContadas(1) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(bSize.dp),
                contentPadding = PaddingValues(horizontal = bSize.dp, vertical = 0.dp)
            ) { Text("+1", fontSize = 11.sp) }
            FilledTonalButton(
                onClick = { viewModel.ajustarCabezasContadas(5) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(bSize.dp),
                contentPadding = PaddingValues(horizontal = bSize.dp, vertical = 0.dp)
            ) { Text("+5", fontSize = 11.sp) }
        }

        // Exactly one of three panels is shown, based only on the sign of `diferencia`: zero,
        // negative, or positive.
        if (diferencia == 0) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = statusGreen.copy(alpha = 0.12f),
                border = BorderStroke(1.dp, statusGreen.copy(alpha = 0.3f))
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("✅", fontSize = 18.sp)
                    // The confirmation message interpolates the current counted value, so it
                    // updates live as the count changes while `diferencia` stays zero.
                    Text(
                        "¡Diferencia Nula! Los ${cabezasContadas.value} animales físicos presentes coinciden con lo registrado teóricamente. Los stocks en la tabla 'cabezas' son íntegros.",
                        color = statusGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp
                    )
                }
            }
        } else if (diferencia < 0) {
            // Converts the negative difference into a positive number of missing head. For
            // example, `diferencia` -3 gives `faltantes` 3, which is used in the heading, the
            // button label and the ViewModel call.
            val faltantes = -diferencia
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFFFEBEE),
                border = BorderStroke(1.dp, Color(0xFFFFCDD2))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("⚠️", fontSize = 20.sp)
                        Column {
                            // The heading and explanation repeat `faltantes`, so the text always
                            // matches the amount that the button below will submit.
                            Text("¡Fail Fast!: Faltan $faltantes animales en el lote", color = statusAmber, fontWeight = FontWeight.Black, fontSize = 12.sp)
                            Text("Debes registrar Bajas (Venta, Cuarentena o Muerte) para calcular y justificar los animales faltantes con auditoría en el inventario real en block.", fontSize = 10.sp, color = Color(0xFFD84315))
                        }
                    }

                    // The reason is remembered by its position inside this branch, with no keys.
                    // It is initialised only when the panel enters the composition: "Control" if
                    // no lote is selected, otherwise "Baja". Later changes to `loteSeleccionado`
                    // do not reset it. If `diferencia` leaves the negative range, the panel is
                    // disposed and the reason is forgotten. It is re-initialised when the panel
                    // reappears. "Control" matches none of the four buttons, so none is
                    // highlighted until one is tapped.
                    var motivoRotacion by remember { mutableStateOf(if (loteSeleccionado.value.isNullOrBlank()) "Control" else "Baja") }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each reason button assigns its own reason string and uses tinted colours
                        // only while that string is the current one. This gives single-choice
                        // behaviour without a separate selection index.
                        FilledTonalButton(
                            onClick = { motivoRotacion = "Venta" },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                            colors = if (motivoRotacion == "Venta") ButtonDefaults.filledTonalButtonColors(
                                containerColor = brownPrimary.copy(alpha = 0.2f),
                                contentColor = brownDarker
                            ) else ButtonDefaults.filledTonalButtonColors()
                        ) { Text("🏷️ Vendido", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                        
                        // The "Muerte" option uses the danger colour for both the background tint
                        // and the text, unlike the brown tint used by the other options.
                        FilledTonalButton(
                            onClick = { motivoRotacion = "Muerte" },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                            colors = if (motivoRotacion == "Muerte") ButtonDefaults.filledTonalButtonColors(
                                containerColor = DangerRed.copy(alpha = 0.2f),
                                contentColor = DangerRed
                            ) else ButtonDefaults.filledTonalButtonColors()
                        ) { Text("💀 Muerto", fontSize = 10.sp, fontWeight = FontWeight.Bold) }

                        // The visible label differs from the stored value: this button stores
                        // "Cuarentena", which is the string sent to the ViewModel.
                        FilledTonalButton(
                            onClick = { motivoRotacion = "Cuarentena" },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                            colors = if (motivoRotacion == "Cuarentena") ButtonDefaults.filledTonalButtonColors(
                                containerColor = statusYellow.copy(alpha = 0.2f),
                                contentColor = statusYellowDark
                            ) else ButtonDefaults.filledTonalButtonColors()
                        ) { Text("🩺 Pabellón", fontSize = 10.sp, fontWeight = FontWeight.Bold) }

                        // The "Libre" label stores "Baja", the same value chosen by default when a
                        // lote is selected. With a lote selected, this button therefore starts out
                        // highlighted.
                        FilledTonalButton(
                            onClick = { motivoRotacion = "Baja" },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                            colors = if (motivoRotacion == "Baja") ButtonDefaults.filledTonalButtonColors(
                                containerColor = brownPrimary.copy(alpha = 0.2f),
                                contentColor = brownDarker
                            ) else ButtonDefaults.filledTonalButtonColors()
                        ) { Text("📝 Libre", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                    }

                    // Sends the selected lote, falling back to an empty string when none is
                    // selected, together with the possibly null origin pasture, the missing count
                    // and the chosen reason. The reason may still be "Control" if no button was
                    // tapped.
                    Button(
                        onClick = {
                            viewModel.justificarFaltantesRotacion(
                                loteSeleccionado.value ?: "",
                                potOrigen.value,
                                faltantes,
                                motivoRotacion,
                                onSuccess = onNavigateToRegistrosAltasBajas
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = statusAmber),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp, horizontal = 10.dp)
                    ) {
                        // The label embeds `faltantes`, so the number shown is exactly the
                        // quantity passed to `justificarFaltantesRotacion`.
                        Text("Justificar $faltantes Cabezas en Bajas (Registros) →", fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else {
            // In this branch `diferencia` is positive, so it is used directly as the number of
            // extra head. For example, `diferencia` 4 gives 4 sobrantes.
            val sobrantes = diferencia
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFE3F2FD),
                border = BorderStroke(1.dp, Color(0xFFBBDEFB))
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("📦", fontSize = 20.sp)
                        Column {
                            // The heading interpolates `sobrantes`, keeping the text consistent
                            // with the quantity the import button submits.
                            Text("Sobrantes detectados: $sobrantes animales extra en block", color = Color(0xFF0D47A1), fontWeight = FontWeight.Black, fontSize = 12.sp)
                            Text("La matriz registraba menos de las que la balanza cuenta. Auditemos para registrar caravana nueva sin RP de Origen y sumarlos de alta.", fontSize = 10.sp, color = statusBlue)
                        }
                    }

                    // Unlike the missing-head path, importing takes no reason. It passes the lote
                    // (an empty string if none is selected), the origin pasture and the extra
                    // count, and relies on `onSuccess` to navigate to the records screen.
                    Button(
                        onClick = {
                            viewModel.prepararRegistroFaltanteExcedente(
                                loteSeleccionado.value ?: "",
                                potOrigen.value ?: "",
                                false,
                                sobrantes,
                                onNavigateToRegistros = onNavigateToRegistrosAltasBajas
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = statusBlue),
                        shape = RoundedCornerShape(8.dp),
                        contentPadding = PaddingValues(vertical = 8.dp, horizontal = 10.dp)
                    ) {
                        Text("Registrar e Importar $sobrantes Cabezas extra (Altas) →", fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The displayed text comes from the `observaciones` parameter, while edits are written
        // directly to `viewModel.rotacionObservaciones`. Typing appears in the field only if the
        // caller passes a `State` that reflects that same value; otherwise the field keeps showing
        // the old text.
        OutlinedTextField(
            value = observaciones.value,
            onValueChange = { viewModel.rotacionObservaciones.value = it },
            label = { Text("Observaciones de la rotación (opcional)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
}
