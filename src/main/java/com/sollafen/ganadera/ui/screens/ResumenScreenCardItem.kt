/*
 * Draws one full-width summary card as a lazy-list item.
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
import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.ui.theme.BgCard
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

@Composable
internal fun ResumenScreenCardItem(
    viewModel: PotreroViewModel,
    appConfig: State<AppConfig>
) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = BgCard)
        ) {
            // The card body comes entirely from ResumenCardContent, and the State wrapper is
            // handed through without being read here.
            ResumenCardContent(viewModel = viewModel, appConfig = appConfig)
        }
}
