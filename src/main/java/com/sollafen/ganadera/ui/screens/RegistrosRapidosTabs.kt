/*
 * Draws a card holding a row of tabs, one per RegistroTab entry in declaration order, and
 * highlights the one whose position equals tabIndex. A tap writes that position into the view
 * model's registrosTabActiva; the highlight moves only when tabIndex then reports the new value.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

// ─── Selector de pestaña ───────────────────────
/**
 * Reads tabIndex.value, so it recomposes whenever that state changes.
 */
@Composable
internal fun RegistrosRapidosTabs(
    tabIndex: State<Int>,
    viewModel: PotreroViewModel
) {
        val cardColors = CardDefaults.cardColors(containerColor = bgCard)
        val cardShape = RoundedCornerShape(14.dp)

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            colors = cardColors
        ) {
            // TabRow places its indicator from selectedTabIndex, which must stay within 0 until
            // the number of RegistroTab entries.
            TabRow(
                selectedTabIndex = tabIndex.value,
                containerColor = Color.Transparent,
                contentColor = brownDarker
            ) {
                // The index is the entry's position in values(), so reordering RegistroTab changes
                // which number each tab writes; tapping the third entry stores 2.
                RegistroTab.values().forEachIndexed { idx, tab ->
                    val selected = tabIndex.value == idx
                    // Keyed on viewModel and idx, the same lambda is kept across recompositions
                    // and rebuilt only if either changes.
                    val onClick = remember(viewModel, idx) {
                        { viewModel.registrosTabActiva.value = idx }
                    }
                    // Selection, bold weight and colours all follow tabIndex rather than the click
                    // itself.
                    Tab(
                        selected = selected,
                        onClick = onClick,
                        text = {
                            val fontWeight = if (tabIndex.value == idx) FontWeight.Bold else FontWeight.Normal
                            Text(
                                text = tab.title,
                                fontSize = 11.sp,
                                fontWeight = fontWeight,
                                maxLines = 1
                            )
                        },
                        icon = { Icon(tab.icon, contentDescription = tab.title, modifier = Modifier.size(18.dp)) },
                        selectedContentColor = brownPrimary,
                        unselectedContentColor = textLight
                    )
                }
            }
        }
}
