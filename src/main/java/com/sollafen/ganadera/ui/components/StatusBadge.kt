/*
 * Draws a small rounded, padded label whose background color comes from keywords in the status
 * text. The text is always white, and the label shows the original string, not the normalized one.
 */
package com.sollafen.ganadera.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusAmber
import com.sollafen.ganadera.ui.theme.statusBlue
import com.sollafen.ganadera.ui.theme.statusGray
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.white

/**
 * Badge de estado pequeño.
 * El color de fondo y texto se deriva del valor del string.
 */
@Composable
fun StatusBadge(status: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    // Trimming and uppercasing makes matching case-insensitive, so " rotar ya" becomes "ROTAR YA"
    // and hits the red branch.
    val normalized = status.trim().uppercase()
    // The first matching branch wins, so "PRÓXIMA A ROTAR" is amber rather than red, and text with
    // both "PASTOREO" and "LISTA" is green. PRÓXIMA is checked with and without the accent.
    val (bg, fg) = when {
        isError -> statusRed to white
        ("ROTAR" in normalized) && ("PRÓXIMA" !in normalized && "PROXIMA" !in normalized) ->
            statusRed to white
        "PRÓXIMA" in normalized || "PROXIMA" in normalized -> statusAmber to white
        "PASTOREO" in normalized -> statusGreen to white
        "LISTA" in normalized -> statusBlue to white
        "DESCANSO" in normalized -> statusGray to white
        "LIBRE" in normalized -> statusGray to white
        else -> brownPrimary.copy(alpha = 0.85f) to white
    }
    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) {
        // Blank input shows "Sin estado" but matches no keyword, so it gets the translucent brown
        // fallback.
        Text(
            text = status.ifBlank { "Sin estado" },
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
