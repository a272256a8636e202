/*
 * Defines four fixed navigation tabs, each pairing a Spanish title with a filled Material icon.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector
import com.sollafen.ganadera.R

enum class NavTabV2(val title: String, val icon: ImageVector) {
    /**
     * Declaration order sets each ordinal and the order of entries, so DASHBOARD is ordinal 0 and
     * RESUMEN ordinal 3.
     */
    DASHBOARD("Inicio", Icons.Default.Dashboard),
    ROTACION("Rotar", Icons.Default.SyncAlt),
    REGISTROS("Registros", Icons.Default.EditNote),
    RESUMEN("Resumen", Icons.Default.Assessment)
}

/** Pestañas del establecimiento V1 (titleRes null: "Lluvias"); AJUSTES abre la pantalla de ajustes. */
enum class NavTabV1(val titleRes: Int?, val icon: ImageVector) {
    MOVER(R.string.tab_move, Icons.Default.SwapHoriz),
    PLAN(R.string.tab_plan, Icons.Default.CalendarMonth),
    KPIS(R.string.tab_kpis, Icons.Default.Assessment),
    LLUVIAS(null, Icons.Default.WaterDrop),
    AJUSTES(R.string.settings_title, Icons.Default.Settings)
}
