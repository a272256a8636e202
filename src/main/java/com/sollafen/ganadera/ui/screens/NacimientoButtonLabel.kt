/*
 * Draws the label for the subtype-0 button as bold 11sp text. It reads the shared subtype state
 * and turns white when that state is 0, and brownDarker otherwise.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.white

/**
 * Etiqueta del botón de subtipo "Nacimiento" (subtipo 0); se resalta cuando
 * es el subtipo elegido.
 */
@Composable
internal fun RowScope.NacimientoButtonLabel(altasBajasSubTipo: State<Int>) {
        // Reading altasBajasSubTipo.value here makes the label recolor as soon as the selected
        // subtype changes.
        Text(
            "🐣 Nacimiento",
            color = if (altasBajasSubTipo.value == 0) white else brownDarker,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
}
