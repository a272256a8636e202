/*
 * Draws the label for the subtype-1 button as bold 11sp text. It is white while the shared
 * altasBajasSubTipo state holds 1 and brownDarker for any other value.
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

/** Etiqueta del botón de subtipo "Excedente" (subtipo 1). */
@Composable
internal fun RowScope.ExcedenteButtonLabel(altasBajasSubTipo: State<Int>) {
        // The value is read during composition, so picking another subtype recolors this label
        // without any further wiring.
        Text(
            "➕ Excedente",
            color = if (altasBajasSubTipo.value == 1) white else brownDarker,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
}
