/*
 * Renders a button that flips a caller-owned boolean, so composables reading that same state show
 * or mask a PIN.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sollafen.ganadera.ui.theme.textLight

@Composable
internal fun PinVisibilityToggle(showPin: MutableState<Boolean>) {
    // The caller's MutableState is written in place, so every reader of it recomposes after a tap.
    IconButton(onClick = { showPin.value = !showPin.value }) {
        Icon(
            imageVector = if (showPin.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
            tint = textLight
        )
    }
}
