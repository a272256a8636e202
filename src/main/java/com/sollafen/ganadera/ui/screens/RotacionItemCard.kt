/*
 * Wraps the surplus rotation body in a full-width rounded card so it can be used as one item of a
 * lazy list. Every argument is forwarded unchanged to RotacionExcedenteCardBody, and the card adds
 * only shape and background.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * The LazyItemScope receiver means it can only be called from inside a lazy list item block.
 */
@Composable
fun LazyItemScope.RotacionItemCard(
    diferencia: Int,
    viewModel: PotreroViewModel,
    cabezasTeoricas: State<Int>,
    cabezasContadas: State<Int>,
    loteSeleccionado: State<String>,
    potOrigen: State<String>,
    onNavigateToRegistrosAltasBajas: () -> Unit,
    observaciones: State<String>
) {
    // The State holders are passed down without their values being read here, so changes to them
    // are read inside the body and not by this wrapper.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = bgCard)
    ) {
        RotacionExcedenteCardBody(
            diferencia = diferencia,
            viewModel = viewModel,
            cabezasTeoricas = cabezasTeoricas,
            cabezasContadas = cabezasContadas,
            loteSeleccionado = loteSeleccionado,
            potOrigen = potOrigen,
            onNavigateToRegistrosAltasBajas = onNavigateToRegistrosAltasBajas,
            observaciones = observaciones
        )
    }
}
