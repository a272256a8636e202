/*
 * Shows a near-full-screen settings dialog that reads the view model's config, connection-test and
 * session flows and recomposes when they emit. It keeps the editable values as local Compose state
 * and passes them, with the callbacks, to AjustesConfigDialogContent. The selected version decides
 * which stored URL and token fill the inputs.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

@Composable
fun AjustesConfigDialog(viewModel: PotreroViewModel, onDismiss: () -> Unit, onLogout: () -> Unit) {
    val appConfig by viewModel.appConfig.collectAsState()
    val testState by viewModel.testConnectionState.collectAsState()
    val userSession by viewModel.userSession.collectAsState()

    // Keyed on the stored active value, so a change saved to the config resets this local
    // selection, while a local change does not write back by itself.
    val activeVersion = remember(appConfig.establecimientoActivo) { mutableStateOf(appConfig.establecimientoActivo) }
    // URL and token inputs are reloaded whenever the config or the selected version changes
    val urlInput = remember(appConfig, activeVersion.value) {
        // Any version other than exactly "V1" loads the V2 fields.
        mutableStateOf(if (activeVersion.value == "V1") appConfig.scriptUrlV1 else appConfig.scriptUrlV2)
    }
    val tokenInput = remember(appConfig, activeVersion.value) {
        mutableStateOf(if (activeVersion.value == "V1") appConfig.tokenV1 else appConfig.tokenV2)
    }
    // These two are unkeyed, so they keep their values across config reloads while the dialog
    // stays composed.
    val showPin = remember { mutableStateOf(false) }
    val mensajeGuardado = remember { mutableStateOf<String?>(null) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Disabling the platform default width lets this surface take 95% of the width and 92% of
        // the height.
        Surface(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.92f),
            shape = RoundedCornerShape(20.dp),
            color = BgMain
        ) { AjustesConfigDialogContent(onDismiss, onLogout, userSession, activeVersion, viewModel, appConfig, mensajeGuardado, testState, urlInput, tokenInput, showPin) }
    }
}
