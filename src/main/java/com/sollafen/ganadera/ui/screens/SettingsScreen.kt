/*
 * Lets the user edit the script URL and authorization token, test them, and save them through
 * PotreroViewModel. The stored config and the connection-test state are collected from the
 * ViewModel's flows. The two fields start from the stored values but keep their own local copies,
 * so typing changes nothing in the ViewModel until a button is pressed. Testing passes the current
 * field text to testConnection, and the outcome shows in the button label and in a card or banner
 * below it. Saving passes the same text to saveConfig, with a callback that calls onSaved.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.components.ErrorBanner
import com.sollafen.ganadera.ui.theme.bgCard
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.dividerColor
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState

/**
 * Pantalla de configuración: URL de Apps Script y token de autorización.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: PotreroViewModel,
    onSaved: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    // Collected as Compose state, so each new config value recomposes the screen and re-keys the
    // field states below.
    val currentConfig by viewModel.appConfig.collectAsState()
    // Drives the test button's enabled flag and label and the result message under it. Only the
    // Loading, Success and Error cases get special handling; any other state shows the idle label.
    val testState by viewModel.testConnectionState.collectAsState()

    // Keyed on the stored URL. While that value stays the same, the user's edits survive
    // recomposition. When the stored value changes, the field resets to it and unsaved typing is
    // lost.
    var url by remember(currentConfig.scriptUrl) { mutableStateOf(currentConfig.scriptUrl) }
    // Uses the same keying as the URL, on the stored token. A blank stored token leaves the field
    // empty, so its placeholder shows and Save stays disabled until a token is typed.
    var token by remember(currentConfig.token) { mutableStateOf(currentConfig.token) }
    // A purely local toggle that starts hidden. It is not keyed, so it keeps its value when the
    // stored config changes.
    var showToken by remember { mutableStateOf(false) }

    // The Scaffold's padding is applied before verticalScroll so the content starts below the top
    // bar. The extra 20.dp is applied inside the scroll area as a content margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Configuración", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    if (onBack != null) {
                        // The back arrow is drawn only when a callback was given; with onBack null
                        // the bar has no navigation icon.
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bgMain)
            )
        },
        containerColor = bgMain
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ── Encabezado ──
            Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = bgCard)) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Settings, contentDescription = null, tint = brownPrimary, modifier = Modifier.size(28.dp))
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Conexión con Google Sheets", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        Text("Configura tu script de Apps Script para conectar el app con tus datos.", fontSize = 12.sp, color = Color.Gray)
                    }
                }
            }

            // ── URL del script ──
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("URL de Apps Script") },
                placeholder = { Text("https://script.google.com/macros/s/…/exec") },
                leadingIcon = { Icon(Icons.Default.Link, contentDescription = null, tint = brownPrimary) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 3,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = brownPrimary,
                    unfocusedBorderColor = dividerColor,
                    focusedLabelColor = brownPrimary
                )
            )

            // ── Token ──
            OutlinedTextField(
                value = token,
                onValueChange = { token = it },
                label = { Text("Token de autorización") },
                placeholder = { Text("YOUR_TOKEN") },
                leadingIcon = { Icon(Icons.Default.Key, contentDescription = null, tint = brownPrimary) },
                trailingIcon = {
                    IconButton(onClick = { showToken = !showToken }) {
                        // Shows the action a tap will take: VisibilityOff while the token is
                        // visible and Visibility while it is masked, each with a matching
                        // description for screen readers.
                        Icon(
                            if (showToken) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (showToken) "Ocultar" else "Mostrar",
                            tint = Color.Gray
                        )
                    }
                },
                visualTransformation = if (showToken) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = brownPrimary,
                    unfocusedBorderColor = dividerColor,
                    focusedLabelColor = brownPrimary
                )
            )

            // ── Botón probar conexión ──
            OutlinedButton(
                onClick = { viewModel.testConnection(url, token) },
                modifier = Modifier.fillMaxWidth(),
                enabled = testState !is UiState.Loading,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = brownPrimary)
            ) {
                // Only `is` checks are made here, so no smart cast on the delegated testState is
                // needed. The label reflects whichever state arrived last; for example, a Success
                // label stays until the state changes again.
                when (testState) {
                    is UiState.Loading -> {
                        // The button is disabled in this state, so the spinner replaces the label
                        // and no second test can be started.
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = brownPrimary)
                        Spacer(Modifier.width(8.dp))
                        Text("Probando…", fontSize = 14.sp)
                    }
                    is UiState.Success -> {
                        Icon(Icons.Default.CheckCircle, contentDescription = null, tint = statusGreen, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("¡Conexión exitosa!", fontWeight = FontWeight.Bold, fontSize = 14.sp, color = statusGreen)
                    }
                    is UiState.Error -> {
                        // Tapping again in the error state calls testConnection with whatever the
                        // fields hold at that moment, which may be newly edited values.
                        Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = Color.Red, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Reintentar", fontSize = 14.sp)
                    }
                    else -> {
                        // Fallback for any state other than Loading, Success or Error.
                        Icon(Icons.Default.Wifi, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Probar conexión", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    }
                }
            }

            // Mensaje de resultado del test
            val result = testState
            // testState is a delegated property, so Kotlin cannot smart-cast it. Copying it into
            // the local result lets result.data and result.message be read after the is checks.
            if (result is UiState.Success) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = statusGreen.copy(alpha = 0.15f))
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("✅ Script respondió correctamente", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        // totalAnimales is read from the Success payload, so this line appears
                        // only after a test that reached the Success state.
                        Text("Animales encontrados: ${result.data.totalAnimales}", fontSize = 12.sp, color = Color.Gray)
                    }
                }
            } else if (result is UiState.Error) {
                // Error details go to the shared ErrorBanner, while the button above only switches
                // to its retry label.
                ErrorBanner(message = result.message)
            }

            // Adds a gap on top of the column's 16.dp spacing, setting the save button apart from
            // the test controls.
            Spacer(Modifier.height(10.dp))

            // ── Botón Guardar ──
            Button(
                onClick = {
                    viewModel.saveConfig(url, token) {
                        // onSaved is wrapped in the callback given to saveConfig, so it runs only
                        // when that callback is invoked, not on the tap itself. The button is
                        // enabled whenever both fields contain a non-whitespace character, whether
                        // or not a test has succeeded.
                        onSaved()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = url.isNotBlank() && token.isNotBlank(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brownPrimary)
            ) {
                Icon(Icons.Default.Save, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Guardar y continuar", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
        }
    }
}
