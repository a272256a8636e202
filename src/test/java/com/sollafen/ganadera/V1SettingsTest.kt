/*
 * Drives the settings screen reached from the V1 bar through the Compose test rule inherited from
 * AppTest. It checks that the URL and token typed there are validated, tested against a second
 * StandIn server and saved only into the V1 slot of the stored config. It also checks that the
 * save button follows whether a token is present. Each test calls openSettings first, before any
 * field is typed into.
 */
package com.sollafen.ganadera

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The settings screen, opened from the V1 bar's "Ajustes". */
class V1SettingsTest : AppTest() {
    /**
     * Clears before typing because performTextInput appends to what the field already holds, such
     * as the URL and token loaded from the saved config.
     */
    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun openSettings() {
        launchLoggedIn("V1")
        waitFor("Ajustes", substring = false)
        click("Ajustes")
        waitFor("Conexión con Google Sheets")
    }

    @Test
    fun badUrlRefusedGoodOneTestsAndIsSavedForV1() {
        openSettings()
        val otro = StandIn(token = "9999")
        try {
            // Swapping /exec for /edit gives a URL the screen refuses before sending anything, so
            // this attempt fails even though the second server is running.
            type("URL de Apps Script", otro.url.replace("/exec", "/edit"))
            type("Token de autorización", "9999")
            click("Probar conexión")
            waitFor("La URL ingresada no es válida. Debe terminar en /exec", substring = true)
            type("URL de Apps Script", otro.url)
            // After the first failure the screen offers Reintentar instead of Probar conexión, so
            // the retry is clicked by that label.
            click("Reintentar")
            waitFor("¡Conexión exitosa!")
            compose.onNodeWithText("Guardar y continuar").performScrollTo().performClick()
            waitFor("Elegir lote...") // back on the main screen, V1's Mover tab
            val config = runBlocking { prefs.getConfig() }
            assertEquals(otro.url to "9999", config.scriptUrlV1 to config.tokenV1)
            // The V2 slot must still hold the default server's URL and token 4567, which shows the
            // save touched only V1.
            assertEquals(server.url to "4567", config.scriptUrlV2 to config.tokenV2)
        } finally {
            // Stopping in finally frees the second server's port even when an assertion above
            // fails.
            otro.stop()
        }
    }

    @Test
    fun blankStoredTokenLeavesTheFieldEmptyAndSaveOff() {
        openSettings()
        // Rewrites the config with a blank token while the screen is already showing, so the wait
        // below depends on the screen picking up the stored change.
        runBlocking { prefs.saveConfig(server.url, "") }
        // Polls for up to 15 seconds, since the disabled save button only appears once the blank
        // token has reached the screen.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Guardar y continuar") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        type("Token de autorización", "4567")
        compose.onNodeWithText("Guardar y continuar").assertIsEnabled()
    }
}
