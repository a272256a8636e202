/*
 * Shows a notice that the counted herd exceeds the expected count, and offers a button to record
 * that surplus. The caller passes in the surplus, already computed, as sobran. The lot, origin
 * paddock and head counts arrive as Compose State, and reading their values during composition
 * keeps the text current. Pressing the button hands the lot, the paddock, an excedente flag and
 * the surplus to PotreroViewModel.prepararRegistroFaltanteExcedente, along with the navigation
 * callback, and leaves any next step to that method.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.statusBlue
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * Declared on ColumnScope, so it can only be placed inside a column, yet it still lays out its own
 * inner Column with padding and spacing.
 */
@Composable
fun ColumnScope.RotacionExcedenteContent(
    viewModel: PotreroViewModel,
    loteSeleccionado: State<String>,
    potOrigen: State<String>,
    sobran: Int,
    onNavigateToRegistrosAltasBajas: () -> Unit,
    cabezasTeoricas: State<Int>,
    cabezasContadas: State<Int>
) {
    Column(
        modifier = Modifier
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative and has no content description, because the heading text
            // beside it carries the message.
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                tint = statusBlue
            )
            Spacer(Modifier.width(8.dp))
            // sobran is shown as given with a plus sign in front, so a value of 3 renders as +3
            // cabezas.
            Text(
                text = "ℹ️ Excedente detectado: +${sobran} cabezas",
                color = statusBlue,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Text(
            text = "Teóricas: ${cabezasTeoricas.value} cab.  •  Contadas reales: ${cabezasContadas.value} cab.",
            color = brownDarker,
            fontSize = 12.sp
        )
        // The lambda reads loteSeleccionado and potOrigen when it is clicked, so it sends their
        // current values rather than those captured at the last composition.
        Button(
            onClick = {
                // false: se registra un excedente, no un faltante
                viewModel.prepararRegistroFaltanteExcedente(
                    loteSeleccionado.value,
                    potOrigen.value,
                    false,
                    sobran,
                    onNavigateToRegistrosAltasBajas
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = statusBlue
            )
        ) {
            Text(text = "Registrar excedente")
        }
    }
}
