/*
 * Draws the eye icon for a PIN field, picking the crossed-out eye while showPin is true.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sollafen.ganadera.ui.theme.textLight

internal class PinVisibilityIcon(private val showPin: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The image is chosen on each read of showPin, and the null description marks the icon as
        // decorative for accessibility services.
        Icon(imageVector = if (showPin.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null, tint = textLight)
    }
}
