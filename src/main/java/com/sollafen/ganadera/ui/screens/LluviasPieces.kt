/*
 * The small items of LluviasScreen's list: the intro card with the rainfall totals, the status of
 * the last save or edit, the list header, and the loading, error and empty items of the records.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.components.LoadingView
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState
import java.util.Locale

/** Título de la pantalla y, con registros cargados, su cantidad y los milímetros acumulados. */
@Composable
fun LluviasIntro(state: UiState<List<LluviaItem>>) {
    val registros = (state as? UiState.Success)?.data ?: emptyList()
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = bgCard)) {
        Column(modifier = Modifier.padding(18.dp)) {
            Text("🌧️ Pluviometría", fontWeight = FontWeight.Bold, color = brownDarker, style = MaterialTheme.typography.titleLarge)
            Text("Registrá las lluvias por potrero y corregí los registros ya cargados.", color = textLight, style = MaterialTheme.typography.bodyMedium)
            if (registros.isNotEmpty()) {
                Text(
                    "${registros.size} registros · ${String.format(Locale.US, "%.1f", registros.sumOf { it.milimetros })} mm acumulados",
                    color = brownPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/** Resultado del último registro o edición: mensaje en verde, error en el banner; nada en reposo. */
@Composable
fun LluviasRegistroStatus(result: UiState<String>) {
    when (result) {
        is UiState.Loading -> Text("Guardando lluvia…", color = textLight, style = MaterialTheme.typography.bodyMedium)
        is UiState.Success -> Text(result.data, color = statusGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        is UiState.Error -> ErrorBanner(message = result.message)
        else -> {}
    }
}

@Composable
fun LluviasHeader() {
    Text("📋 Lluvias Registradas", fontWeight = FontWeight.Bold, color = brownDarker, style = MaterialTheme.typography.titleMedium)
}

@Composable
fun LluviasLoading() {
    LoadingView(message = "Cargando registros de lluvia...")
}

/** El reintento vuelve a pedir las lluvias. */
@Composable
fun LluviasErrorItem(error: UiState.Error, viewModel: PotreroViewModel) {
    ErrorBanner(message = error.message, onRetry = { viewModel.fetchLluvias() })
}

@Composable
fun LluviasEmpty() {
    EmptySectionText("No hay lluvias registradas")
}
