/*
 * Wraps the PIN eye icon in a button that flips showPin on every tap.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PinVisibilityToggle(private val showPin: MutableState<Boolean>) {
    @Composable
    fun Content() {
        // The icon reads the same state, so it redraws to match.
        IconButton(onClick = { showPin.value = !showPin.value }) { PinVisibilityIcon(showPin).Content() }
    }
}
