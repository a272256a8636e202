/*
 * Draws a bold label that depends on a String state rather than an Int. It turns white only while
 * bSubTipo equals "Mortandad", and it uses the default font size.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.white

@Composable
internal fun RowScope.MortandadButtonLabel(bSubTipo: State<String>) {
        // The comparison is an exact, case-sensitive String equality, so any other spelling leaves
        // the label brownDarker.
        Text(
            "Mortandad",
            color = if (bSubTipo.value == "Mortandad") white else brownDarker,
            fontWeight = FontWeight.Bold
        )
}
