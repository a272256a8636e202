package com.sollafen.ganadera

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.Assert.assertTrue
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
        val logged = mutableListOf<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) = synchronized(logged) { logged += record.message.orEmpty() }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger("").addHandler(handler)
        try {
            launchLoggedIn()
            waitFor("Inicio")
            // refreshAll loaded the stand-in's dashboard: its lots due to rotate show as alerts.
            waitFor("L01")
        } finally {
            Logger.getLogger("").removeHandler(handler)
        }
        // Every request carries the token in its body; none of it reaches the log.
        assertTrue(synchronized(logged) { logged.none { "\"token\":\"${server.token}\"" in it } })
    }
}
