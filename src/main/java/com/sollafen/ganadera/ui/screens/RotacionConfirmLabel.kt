/*
 * Builds the content of a rotation confirmation button: an icon, a gap and a label, emitted
 * straight into the caller's Row.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.white

@Composable
fun RowScope.RotacionConfirmLabel(
    cabezasContadas: State<Int>,
    potDestino: State<String>
) {
    Icon(Icons.Default.Check, contentDescription = null, tint = white)
    Spacer(Modifier.width(8.dp))
    // Both values are read during composition, so the label updates when either changes. With 25
    // counted and destination P4 it reads CONFIRMAR ROTACIÓN (25 cab. a P4).
    Text(
        text = "CONFIRMAR ROTACIÓN (${cabezasContadas.value} cab. a ${potDestino.value})",
        color = white,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
    )
}
