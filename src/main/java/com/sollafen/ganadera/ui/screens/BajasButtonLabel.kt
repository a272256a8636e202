/*
 * Draws the label for the subtype-2 button as bold 11sp text. It is white only while the shared
 * altasBajasSubTipo state equals 2, and brownDarker for every other value.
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

/** Etiqueta del botón de subtipo "Bajas / Faltantes" (subtipo 2). */
@Composable
internal fun RowScope.BajasButtonLabel(altasBajasSubTipo: State<Int>) {
        // The same State<Int> drives the sibling labels, so when this one turns white, those for 0
        // and 1 fall back to brownDarker.
        Text(
            "⚠️ Bajas / Falt.",
            color = if (altasBajasSubTipo.value == 2) white else brownDarker,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
}
