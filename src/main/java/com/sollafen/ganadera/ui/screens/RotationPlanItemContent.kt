/*
 * Renders one lazy-list row as an interactive lot card, marking it selected from shared state and
 * routing toggle and move actions by the item's lote.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.sollafen.ganadera.data.api.PlanItem
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

class RotationPlanItemContent(
    private val items: List<PlanItem>,
    private val viewModel: PotreroViewModel,
    private val onNavigateToMoveLot: (String) -> Unit,
    private val selectedLots: State<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the State value here makes the row recompose when the selection set changes.
        val isSelected = selectedLots.value.contains(item.lote)
        // Remembered callbacks keep the same instance across recompositions while their keys stay
        // equal.
        val onToggle = remember(viewModel, item) { { viewModel.toggleLotSelection(item.lote) } }
        val onMove = remember(onNavigateToMoveLot, item) { { onNavigateToMoveLot(item.lote) } }
        PlanLotCardInteractive(item, isSelected = isSelected, onToggle = onToggle, onEditMove = onMove)
    }
}
