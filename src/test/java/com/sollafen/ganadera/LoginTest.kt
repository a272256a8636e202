package com.sollafen.ganadera

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    private fun enter(usuario: String, cargo: String, pin: String) {
        for ((label, value) in listOf("Usuario" to usuario, "Cargo" to cargo, "PIN" to pin)) {
            compose.onNodeWithText(label).performTextClearance()
            if (value.isNotEmpty()) compose.onNodeWithText(label).performTextInput(value)
        }
        click("Ingresar")
    }

    @Test
    fun foremanLogsInAndWrongCredentialsStayOnLogin() {
        launch()
        waitFor("Ingresar")
        for ((u, c, p) in listOf(Triple("Prueba", "Capataz", "1111"), Triple("Otro", "Capataz", "0000"), Triple("Prueba", "Capataz", ""))) {
            enter(u, c, p)
            waitFor("Credenciales incorrectas")
            compose.onNodeWithText("Ingresar").assertExists()
            assertFalse(runBlocking { prefs.getSession() }.isLoggedIn)
        }
        enter("Prueba", "Capataz", "0000")
        waitFor("Inicio")
        assertTrue(runBlocking { prefs.getSession() }.isLoggedIn)
    }

    @Test
    fun logoutFromSettingsDialogGoesToLoginAlsoAfterRestart() {
        launchLoggedIn()
        waitFor("Inicio")
        compose.onNodeWithContentDescription("Configuración").performClick()
        compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        waitFor("Ingresar")
        scenario!!.close()
        launch()
        waitFor("Ingresar")
        compose.onNodeWithText("Inicio").assertDoesNotExist()
    }
}
