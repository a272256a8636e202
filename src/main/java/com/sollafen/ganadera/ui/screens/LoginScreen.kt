/*
 * Asks for user, role and PIN and passes them to the view model's login. Wrong credentials show
 * the view model's message under the fields; a valid login calls onLoginSuccess. The PIN is masked
 * until the eye toggle shows it.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.dividerColor
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.theme.white
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel

/**
 * Pantalla de ingreso: Usuario, Cargo y PIN.
 */
@Composable
fun LoginScreen(viewModel: PotreroViewModel, onLoginSuccess: () -> Unit) {
    // The three inputs start empty and are held with remember, so they survive recomposition but
    // start over when the screen leaves composition. Each is passed to login exactly as typed,
    // with no trimming.
    var usuario by remember { mutableStateOf("") }
    var cargo by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Kept as the State object rather than a delegated var, so it can be handed whole to
    // PinVisibilityToggle, while the PIN field below reads showPin.value to pick between the plain
    // and the masked transformation.
    val showPin = remember { mutableStateOf(false) }
    // Null means no message is shown. Only the login callback sets it, and every edit to any of
    // the three fields sets it back to null, so a failure message disappears on the next
    // keystroke.
    var error by remember { mutableStateOf<String?>(null) }

    // One colors object is shared by all three fields, so their borders and labels always match.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = brownPrimary,
        unfocusedBorderColor = dividerColor,
        focusedLabelColor = brownPrimary
    )

    // Scrolling comes before padding, so the 24 dp inset scrolls with the content while the
    // background fills the whole screen. A short screen can still scroll down to the button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgMain)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The 48 dp top padding is added to the 14 dp spacing that the column puts between its
        // items.
        Text("Potrero", fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = brownDarker, modifier = Modifier.padding(top = 48.dp))
        Text("Ingresá tus datos para continuar", fontSize = 14.sp, color = textLight)

        // The user and role fields share the same pattern: store the text, then clear any error.
        OutlinedTextField(
            value = usuario,
            onValueChange = { usuario = it; error = null },
            label = { Text("Usuario") },
            leadingIcon = { Icon(Icons.Default.Person, contentDescription = null, tint = brownPrimary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors
        )
        OutlinedTextField(
            value = cargo,
            onValueChange = { cargo = it; error = null },
            label = { Text("Cargo") },
            leadingIcon = { Icon(Icons.Default.Badge, contentDescription = null, tint = brownPrimary) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors
        )
        // The PIN may hold letters, so the keyboard is a plain password one, not a numeric one.
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; error = null },
            label = { Text("PIN") },
            leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null, tint = brownPrimary) },
            trailingIcon = { PinVisibilityToggle(showPin) },
            visualTransformation = if (showPin.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors
        )

        // This appears only after a failed login and stays between the PIN field and the button.
        error?.let {
            Text(it, color = statusRed, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        // The button has no enabled condition, so blank fields are also sent. The login callback
        // either calls onLoginSuccess, leaving any navigation to the caller, or stores msg, which
        // shows it above. Nothing here blocks a second tap while a login is still running.
        Button(
            onClick = {
                viewModel.login(usuario, cargo, pin) { ok, msg ->
                    if (ok) onLoginSuccess() else error = msg
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brownPrimary)
        ) {
            // The white text color is set here, not in the button colors, which only set the
            // container color.
            Text("Ingresar", color = white, fontWeight = FontWeight.Bold)
        }
    }
}
