/*
 * Shows a near-full-screen settings dialog that reads the view model's config, connection-test and
 * session flows and recomposes when they emit. It keeps the editable values as local Compose state
 * and passes them, with the callbacks, to AjustesConfigDialogContent. The selected version decides
 * which stored URL and token fill the inputs.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sollafen.ganadera.data.api.ResumenResponse
import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.data.repository.UserSession
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.theme.BgMain
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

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

/**
 * The dialog's body: establishment switch, server connection of the selected establishment, the
 * connection test's result, the saved message, the user with a logout button, and a close button.
 */
@Composable
private fun AjustesConfigDialogContent(
    onDismiss: () -> Unit,
    onLogout: () -> Unit,
    userSession: UserSession,
    activeVersion: MutableState<String>,
    viewModel: PotreroViewModel,
    appConfig: AppConfig,
    mensajeGuardado: MutableState<String?>,
    testState: UiState<ResumenResponse>,
    urlInput: MutableState<String>,
    tokenInput: MutableState<String>,
    showPin: MutableState<Boolean>
) {
    // The sections read the config as State.
    val appConfigState = rememberUpdatedState(appConfig)
    val cardColors = CardDefaults.cardColors(containerColor = bgCard)
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("⚙️ Ajustes", color = brownDarker, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = cardColors) {
            EstablishmentSection(activeVersion, viewModel, appConfigState, mensajeGuardado)
        }
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = cardColors) {
            ConexionServidorColumn(urlInput, tokenInput, activeVersion, showPin, viewModel, mensajeGuardado)
        }
        when (testState) {
            is UiState.Loading -> Text("Probando conexión…", color = textLight, fontSize = 13.sp)
            is UiState.Success -> Text("✅ Conexión exitosa", color = statusGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            is UiState.Error -> ErrorBanner(testState.message)
            else -> {}
        }
        mensajeGuardado.value?.let { ConfirmationText(it) }
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = cardColors) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("👤 ${userSession.usuario}", color = brownDarker, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(userSession.cargo, color = textLight, fontSize = 12.sp)
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                    Text("Cerrar sesión", color = statusRed, fontWeight = FontWeight.Bold)
                }
            }
        }
        Button(
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brownPrimary)
        ) { Text("Cerrar", fontWeight = FontWeight.Bold) }
    }
}
