/*
 * Defines four fixed record-entry tabs, each pairing a display title with a filled Material icon.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.vector.ImageVector

enum class RegistroTab(val title: String, val icon: ImageVector) {
    /**
     * Declaration order sets each ordinal and the iteration order of entries, so ALTAS_BAJAS is
     * ordinal 0 and PESAJE ordinal 3.
     */
    ALTAS_BAJAS("Altas/Bajas", Icons.Default.SwapVert),
    LLUVIA("Lluvia", Icons.Default.WaterDrop),
    SANIDAD("Sanidad/Supl.", Icons.Default.MedicalServices),
    PESAJE("Pesaje", Icons.Default.Scale)
}
