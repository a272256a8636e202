package com.sollafen.ganadera

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutSessionSplashThenLogin() {
        launch()
        compose.onNodeWithText("Establecimiento ICO V2").assertIsDisplayed()
        waitFor("Ingresar")
        compose.onNodeWithText("Establecimiento ICO V2").assertDoesNotExist()
    }

    @Test
    fun withSessionSplashThenInicioLoaded() {
        launchLoggedIn()
        waitFor("Inicio")
        // refreshAll loaded the stand-in's dashboard: its lots due to rotate show as alerts.
        waitFor("L01")
    }
}
