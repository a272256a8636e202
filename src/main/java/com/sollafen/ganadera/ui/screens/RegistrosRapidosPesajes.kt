/*
 * Renders the weighing form for one lot and shows the weight gain it would record. Field reads
 * come from the State parameters, while every edit is written back into the view model's own
 * states and reaches the screen again through those parameters. The gain is recomputed on each
 * recomposition from the dashboard's lot list and the typed weight. Saving hands off to the view
 * model, which already holds every input.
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.data.api.DashboardDataV2
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.white
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState
import java.util.Locale

/**
 * The lot dropdown, the trailing icon and the dismiss handler all share the expandedLotePes flag.
 */
@Composable
internal fun ColumnScope.RegistrosRapidosPesajes(
    viewModel: PotreroViewModel,
    pLote: State<String>,
    expandedLotePes: MutableState<Boolean>,
    lotesList: List<String>,
    pCabezas: State<String>,
    pPesoNuevo: State<String>,
    dashState: State<UiState<DashboardDataV2>>,
    pObs: State<String>,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start) {
        Text("⚖️ Pesaje y Ganancia Diaria de Peso (GDP)", fontWeight = FontWeight.Bold, color = brownDarker, fontSize = 16.sp)
        
        Box(modifier = Modifier.fillMaxWidth()) {
            // The field is read-only and ignores typing, so the lot changes only through the
            // dropdown; tapping anywhere on it opens the menu.
            OutlinedTextField(
                value = "Lote: ${pLote.value}", onValueChange = {}, readOnly = true, modifier = Modifier.fillMaxWidth().clickable { expandedLotePes.value = true },
                trailingIcon = { LoteTrailingIcon(expanded = expandedLotePes) }
            )
            DropdownMenu(expanded = expandedLotePes.value, onDismissRequest = { expandedLotePes.value = false }) {
                LoteDropdownContent(lotesList = lotesList, viewModel = viewModel, expanded = expandedLotePes)
            }
        }
        
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Non-digits are dropped before storing, so a typed "12a3" is saved as "123".
            OutlinedTextField(value = pCabezas.value, onValueChange = { viewModel.pesajeCabezas.value = it.filter { c -> c.isDigit() } }, label = { Text("Cabezas") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
            // The weight is stored unfiltered; text that does not parse is treated as 0.0 when the
            // gain is computed below.
            OutlinedTextField(value = pPesoNuevo.value, onValueChange = { viewModel.pesajePesoNuevo.value = it }, label = { Text("Peso Nuevo (kg)") }, modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
        }

        // Until the dashboard reaches Success the list is empty, so no lot matches and the
        // previous weight stays at 0.0.
        val lotesActuales = (dashState.value as? UiState.Success)?.data?.lotes ?: emptyList()
        // The selected value is matched against each lot's id.
        val loteSeleccionado = lotesActuales.find { it.id == pLote.value }
        val pesoAntes = loteSeleccionado?.pesoPromedioActual ?: 0.0
        val pesoNuevo = pPesoNuevo.value.toDoubleOrNull() ?: 0.0
        // Weight gain against the selected lot's current average; zero until both weights are known
        val gdp = if (pesoAntes > 0 && pesoNuevo > 0) pesoNuevo - pesoAntes else 0.0
        // A previous weight of 320 and a new weight of 335 give 15 and green; 310 gives -10 and
        // red. A zero gain, including the unknown-weight case, shows green.
        val colorGdp = if (gdp >= 0) statusGreen else statusRed

        // The background uses the gain color at 12% opacity so the text stays readable.
        Surface(modifier = Modifier.fillMaxWidth(), color = colorGdp.copy(alpha = 0.12f), shape = RoundedCornerShape(10.dp)) {
            PesajeResumen(pesoAntes = pesoAntes, gdp = gdp)
        }
        OutlinedTextField(value = pObs.value, onValueChange = { viewModel.pesajeObs.value = it }, label = { Text("Observación") }, modifier = Modifier.fillMaxWidth())
        // ejecutarPesajeV2 takes no arguments and relies on the values already written into the
        // view model by the fields above.
        Button(
            onClick = { viewModel.ejecutarPesajeV2() }, modifier = Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brownPrimary)
        ) { ButtonText("GUARDAR PESAJE") }
    }
}

@Composable
private fun LoteTrailingIcon(expanded: MutableState<Boolean>) {
    ExpandIcon(expanded)
}

/** Un ítem por lote; elegir uno lo guarda en pesajeLote y cierra el menú. */
@Composable
private fun LoteDropdownContent(lotesList: List<String>, viewModel: PotreroViewModel, expanded: MutableState<Boolean>) {
    lotesList.forEach { id ->
        DropdownMenuItem(text = { Text(id) }, onClick = { viewModel.pesajeLote.value = id; expanded.value = false })
    }
}

/** Peso anterior del lote y la ganancia frente al peso nuevo. */
@Composable
private fun PesajeResumen(pesoAntes: Double, gdp: Double) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Peso anterior: ${String.format(Locale.US, "%.1f", pesoAntes)} kg", color = brownDarker, fontSize = 13.sp)
        Text(
            "Ganancia: ${if (gdp >= 0) "+" else ""}${String.format(Locale.US, "%.1f", gdp)} kg",
            color = if (gdp >= 0) statusGreen else statusRed, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun ButtonText(text: String) {
    Text(text, color = white, fontWeight = FontWeight.Bold)
}
