/*
 * Renders a Compose form for editing the server URL and token of one establishment, with a
 * show/hide toggle for the token and buttons to test or save the values. All state lives in
 * MutableState objects handed in by the caller, so whoever calls this owns the values, and
 * edits persist across recompositions. Typing writes straight into that shared state. The two
 * buttons pass the current text to PotreroViewModel. Saving reports success only through the
 * callback the view model receives.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/** Card content for editing the server URL and token of the active establishment. */
@Composable
internal fun ColumnScope.ConexionServidorColumn(
    urlInput: MutableState<String>,
    tokenInput: MutableState<String>,
    activeVersion: MutableState<String>,
    showPin: MutableState<Boolean>,
    viewModel: PotreroViewModel,
    mensajeGuardado: MutableState<String?>,
) {
        // Delegating these locals to the passed MutableState objects makes each assignment write
        // through to the caller's state rather than to a local copy. Every read subscribes this
        // composable to recomposition.
        var urlInput by urlInput
        var tokenInput by tokenInput
        // activeVersion is delegated as a val, so this form only reads it and never changes which
        // establishment is being edited.
        val activeVersion by activeVersion
        var showPin by showPin
        var mensajeGuardado by mensajeGuardado

        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title interpolates activeVersion, so it changes whenever the caller switches the
            // active establishment.
            Text(
                "⚙️ Conexión del Servidor (${activeVersion})",
                color = brownDarker,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
            OutlinedTextField(
                value = urlInput,
                onValueChange = { urlInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("URL del servidor") },
                leadingIcon = { Text("🌐") },
                singleLine = true
            )
            // While showPin is false, PasswordVisualTransformation masks the token on screen only;
            // tokenInput still holds the plain text.
            OutlinedTextField(
                value = tokenInput,
                onValueChange = { tokenInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Token") },
                leadingIcon = { Text("🔑") },
                // Toggles whether the token is shown in plain text
                trailingIcon = {
                    IconButton(onClick = { showPin = !showPin }) {
                        // The icon reflects the current state: 🙈 while the token is visible and 👁
                        // while it is masked.
                        Text(if (showPin) "🙈" else "👁")
                    }
                },
                visualTransformation = if (showPin) VisualTransformation.None else PasswordVisualTransformation(),
                singleLine = true
            )
            // Both buttons use weight(1f), so they split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The button sends the text exactly as typed. Nothing here writes it to the saved
                // configuration, so values can be checked before saving.
                OutlinedButton(
                    onClick = { viewModel.testConnection(urlInput, tokenInput) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("Probar conexión") }
                Button(
                    onClick = {
                        viewModel.guardarConfiguracionEstablecimiento(urlInput, tokenInput, activeVersion) {
                            // The success message is set only inside the callback given to the
                            // view model. It therefore appears only if the view model calls that
                            // callback, and it names the version captured at click time.
                            mensajeGuardado = "Configuración para $activeVersion guardada con éxito."
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brownPrimary)
                ) { Text("Guardar") }
            }
        }
}
