/*
 * Defines four fixed navigation tabs, each pairing a Spanish title with a filled Material icon.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.SyncAlt
import androidx.compose.ui.graphics.vector.ImageVector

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
