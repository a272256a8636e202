/*
 * Hosts the app's main screen: a scaffold with a top bar, a bottom navigation bar and a content
 * area that swaps between four screens. All of them share one PotreroViewModel. The selected tab
 * and the settings dialog's visibility are local Compose state, so tapping a bar item, a screen
 * callback or the settings icon changes that state, and the view redraws the matching screen.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.components.PotreroTopBar
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.theme.white
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

@Composable
fun MainContainerScreen(viewModel: PotreroViewModel, onNavigateToSettings: () -> Unit = {}, onLogout: () -> Unit = {}) {
    // Plain remember keeps this only while the composable stays in the composition, so recreating
    // the activity starts again on DASHBOARD.
    var currentTab by remember { mutableStateOf(NavTabV2.DASHBOARD) }
    var showAjustesDialog by remember { mutableStateOf(false) }
    // With the V1 establishment active the bar offers the V1 screens instead of the V2 tabs.
    var currentTabV1 by remember { mutableStateOf(NavTabV1.MOVER) }

    // Reading these flows as state redraws the top bar whenever the pending count or the
    // establishment name changes.
    val pendingCount by viewModel.pendingCount.collectAsState()
    val appConfig by viewModel.appConfig.collectAsState()
    val esV1 = appConfig.establecimientoActivo == "V1"

    // On the dashboard the title is the configured establishment name, and every other tab shows
    // its own title.
    Scaffold(
        topBar = {
            val title = if (esV1 || currentTab == NavTabV2.DASHBOARD) appConfig.nombreEstablecimiento else currentTab.title
            PotreroTopBar(
                title = title,
                pendingCount = pendingCount,
                onSettingsClick = { showAjustesDialog = true },
                onCloudSyncClick = { viewModel.syncPendingAndRefresh() }
            )
        },
        bottomBar = {
            NavigationBar(
                containerColor = bgCard,
                tonalElevation = 6.dp
            ) {
                // The bar items follow the enum's declaration order, and only the item equal to
                // currentTab is drawn bold and highlighted.
                if (esV1) NavTabV1.values().forEach { tab ->
                    val label = tab.titleRes?.let { stringResource(it) } ?: "Lluvias"
                    NavigationBarItem(
                        selected = currentTabV1 == tab,
                        onClick = { if (tab == NavTabV1.AJUSTES) onNavigateToSettings() else currentTabV1 = tab },
                        icon = { Icon(tab.icon, contentDescription = label) },
                        label = { Text(label, fontSize = 11.sp, fontWeight = if (currentTabV1 == tab) FontWeight.Bold else FontWeight.Normal) },
                        colors = NavigationBarItemDefaults.colors(selectedIconColor = white, selectedTextColor = brownDarker, indicatorColor = brownPrimary, unselectedIconColor = textLight, unselectedTextColor = textLight)
                    )
                } else NavTabV2.values().forEach { tab ->
                    val selected = currentTab == tab
                    NavigationBarItem(
                        selected = selected,
                        onClick = { currentTab = tab },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = white,
                            selectedTextColor = brownDarker,
                            indicatorColor = brownPrimary,
                            unselectedIconColor = textLight,
                            unselectedTextColor = textLight
                        )
                    )
                }
            }
        },
        containerColor = bgMain
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // The when covers every NavTabV2 value, so adding a tab without a branch here fails to
            // compile.
            if (esV1) when (currentTabV1) {
                NavTabV1.MOVER -> MoveLotScreen(viewModel = viewModel)
                NavTabV1.PLAN -> RotationPlanScreen(viewModel = viewModel, onNavigateToMoveLot = { item -> viewModel.prepareMoveFromPlan(item) { currentTabV1 = NavTabV1.MOVER } })
                NavTabV1.KPIS -> KpisScreen(viewModel = viewModel)
                NavTabV1.LLUVIAS -> LluviasScreen(viewModel = viewModel)
                NavTabV1.AJUSTES -> {}
            } else when (currentTab) {
                NavTabV2.DASHBOARD -> {
                    // The dashboard can jump straight to rotation by setting currentTab, just as a
                    // bar tap does.
                    DashboardV2Screen(viewModel = viewModel, onNavigateToRotacion = { currentTab = NavTabV2.ROTACION })
                }
                NavTabV2.ROTACION -> {
                    // The shared registrosTabActiva is set to 0 before switching, so Registros is
                    // entered with that value rather than whatever an earlier visit left.
                    RotacionV2Screen(viewModel = viewModel, onNavigateRegistros = {
                        viewModel.registrosTabActiva.value = 0
                        currentTab = NavTabV2.REGISTROS
                    })
                }
                NavTabV2.REGISTROS -> RegistrosRapidosScreen(viewModel = viewModel)
                NavTabV2.RESUMEN -> ResumenScreen(viewModel = viewModel)
            }

            // The dialog sits after the when inside the Box, so it draws over the current tab, and
            // only its onDismiss hides it again.
            if (showAjustesDialog) {
                AjustesConfigDialog(
                    viewModel = viewModel,
                    onDismiss = { showAjustesDialog = false },
                    onLogout = onLogout
                )
            }
        }
    }
}
