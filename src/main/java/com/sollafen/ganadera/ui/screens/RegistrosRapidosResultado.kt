/*
 * Shows the result of the last operation as one lazy-list item. It reads the current
 * UiState<String> from the State it is given. On Success it shows a green card with the message
 * and a close button, on Error it shows an ErrorBanner, and in any other state it draws nothing.
 * The close button calls the view model, and the card leaves the screen only once the observed
 * state is no longer Success.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

/**
 * Resultado de la última operación: tarjeta verde con el mensaje y un botón
 * para descartarlo, o un banner si hubo error.
 */
@Composable
internal fun LazyItemScope.RegistrosRapidosResultado(
    operacionState: State<UiState<String>>,
    viewModel: PotreroViewModel,
) {
        // Reading value during composition ties this item to the state, so it recomposes whenever
        // the operation result changes.
        val state = operacionState.value
        if (state is UiState.Success) {
            // The card background is statusGreen at 15% alpha, while the icons and text use full
            // statusGreen so they stand out against it.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = statusGreen.copy(alpha = 0.15f))
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The null contentDescription marks the check icon as decorative, because the
                    // text next to it already carries the message.
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = statusGreen)
                    Spacer(Modifier.width(8.dp))
                    // Modifier.weight(1f) gives the text all the width the icon and close button
                    // leave free, so the button stays at the end and a long message wraps instead
                    // of pushing it out.
                    Text(
                        text = state.data,
                        fontWeight = FontWeight.Bold,
                        color = statusGreen,
                        modifier = Modifier.weight(1f)
                    )
                    // The click only calls limpiarOperacionResult, and hiding the card depends on
                    // that call changing operacionState.
                    IconButton(onClick = { viewModel.limpiarOperacionResult() }) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = statusGreen)
                    }
                }
            }
        } else if (state is UiState.Error) {
            // Only Error reaches this branch, and every other UiState falls through so the item
            // takes no space.
            ErrorBanner(state.message)
        }
}
