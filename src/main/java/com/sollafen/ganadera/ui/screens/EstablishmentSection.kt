/*
 * Renders a card for switching between the two establishments, "V1" and "V2", and shows details of
 * the active one. Each button writes its key to the shared activeVersion state, passes the same
 * key to the view model, and posts a confirmation into mensajeGuardado. Which button is
 * highlighted is decided from appConfig, not activeVersion. So the highlight moves only when the
 * appConfig state changes, not on the click itself.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.data.repository.AppConfig
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusGreen
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.theme.white
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * Holds no state of its own: all four values are owned by the caller, and clicks write into the
 * two MutableState holders and the view model.
 */
@Composable
internal fun ColumnScope.EstablishmentSection(
    activeVersion: MutableState<String>,
    viewModel: PotreroViewModel,
    appConfig: State<AppConfig>,
    mensajeGuardado: MutableState<String?>
) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(text = "🏢 Establecimiento Activo", color = brownDarker, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Weight 1f on both buttons splits the row evenly after the 8 dp gap. A click
                // repeats all three writes even when V1 is already active.
                Button(
                    onClick = {
                        activeVersion.value = "V1"
                        viewModel.cambiarEstablecimiento("V1")
                        mensajeGuardado.value = "Cambiado a Establecimiento V1"
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (appConfig.value.establecimientoActivo == "V1") {
                            // A selected V1 uses brownPrimary while a selected V2 uses
                            // statusGreen, so the two choices differ in colour as well as in
                            // label.
                            brownPrimary
                        } else {
                            // Any other value of establecimientoActivo, including "V2" or an
                            // unknown key, leaves this button white.
                            Color.White
                        }
                    )
                ) { V1ButtonLabel(appConfig) }
                // Makes the same three writes as the V1 button, but with the "V2" key, and the
                // message names the establishment ICO V2.
                Button(
                    onClick = {
                        activeVersion.value = "V2"
                        viewModel.cambiarEstablecimiento("V2")
                        mensajeGuardado.value = "Cambiado a Establecimiento ICO V2"
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (appConfig.value.establecimientoActivo == "V2") {
                            statusGreen
                        } else {
                            Color.White
                        }
                    )
                ) { V2ButtonLabel(appConfig) }
            }
            // The details get the State holder rather than its current value, and they sit on a
            // fixed background that sets them apart from the buttons.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = Color(0xFFF9F6F0)) {
                EstablishmentDetails(appConfig)
            }
        }
}

/** White on the filled (active) button, dark otherwise. */
@Composable
private fun RowScope.V1ButtonLabel(appConfig: State<AppConfig>) {
    Text("Establecimiento V1", color = if (appConfig.value.establecimientoActivo == "V1") white else brownDarker, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun RowScope.V2ButtonLabel(appConfig: State<AppConfig>) {
    Text("Establecimiento V2", color = if (appConfig.value.establecimientoActivo == "V2") white else brownDarker, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** The active establishment's name and server URL (the token stays hidden). */
@Composable
private fun EstablishmentDetails(appConfig: State<AppConfig>) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(text = "Activo: ${appConfig.value.nombreEstablecimiento}", color = brownDarker, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(text = "Servidor: ${appConfig.value.scriptUrl}", color = textLight, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
