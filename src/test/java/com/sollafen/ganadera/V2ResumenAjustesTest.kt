/*
 * Covers the V2 Resumen screen, the offline queue with its replay, and the settings dialog, all
 * through the UI with the StandIn server as the other side. Resumen's numbers are checked against
 * the dashboard the server returns, formatted as the screen shows them. The queue test stops and
 * restarts the server on the same port and watches the count on the sync button. The settings test
 * switches establishments, validates and saves a new server, sends a record to it, then logs out.
 */
package com.sollafen.ganadera

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.util.Locale

/** Resumen, the offline queue and the settings dialog. */
class V2ResumenAjustesTest : V2Base() {
    /**
     * Uses Locale.US so decimals are written with a dot whatever the JVM's default locale is.
     */
    private fun fmt(pattern: String, x: Double) = String.format(Locale.US, pattern, x)

    /** The number on the top bar's sync button ("" when nothing is pending). */
    private fun pendientes() = compose.onNodeWithContentDescription("Sincronizar").fetchSemanticsNode()
        .config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""

    @Test
    fun resumenShowsTheKpiGridAndTheCardOfTheLoadedDashboard() {
        abrir("Resumen")
        // Asks the server for the same dashboard the app loaded, so the expected values follow the
        // seed data.
        val d = server.send("getDashboardData").getAsJsonObject("resultado")
        val k = d.getAsJsonObject("kpis")
        val n = { key: String -> k.get(key).asDouble }
        waitFor("Resumen del establecimiento")
        compose.onNodeWithText(fmt("%.2f", n("cargaGlobalUaHa"))).assertExists()
        // 252 head is the sum of the four lots, 110 + 45 + 59 + 38.
        compose.onNodeWithText("252 cab • ${fmt("%.1f", n("uaTotales"))} UA").assertExists()
        compose.onNodeWithText("+" + fmt("%.2f", n("gdpPromedioKgDia"))).assertExists()
        compose.onNodeWithText(fmt("%.1f", n("produccionMensualKgHa"))).assertExists()
        compose.onNodeWithText("${fmt("%.1f", n("produccionCarneKgDia"))} kg/d prod.").assertExists()
        compose.onNodeWithText(fmt("%.0f", n("lluviaUltimos30dMm"))).assertExists()
        compose.onNodeWithText("4 potreros ocupados").assertExists()
        // The card: the establishment, its lots, heads, paddocks and this month's balance.
        compose.onNodeWithText("🏢 Establecimiento ICO V2").assertExists()
        val b = d.getAsJsonObject("balanceRodeo")
        // Collects the texts of the Lotes label and its siblings in screen order, so each label is
        // followed by its value.
        val textos = compose.onAllNodes(hasText("Lotes") or hasAnySibling(hasText("Lotes"))).fetchSemanticsNodes()
            .map { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        // Each value is looked up as the text right after its label; "4 / 2" is four occupied
        // paddocks and two resting.
        listOf("Lotes" to "4", "Cabezas totales" to "252", "Potreros ocupados / en descanso" to "4 / 2",
            "Nacimientos del mes" to b.get("nacimientosMes").asString, "Mortandad del mes" to b.get("mortandadMes").asString,
            "Faltantes del mes" to b.get("faltantesMes").asString
        ).forEach { (label, value) -> assertEquals(label, value, textos[textos.indexOf(label) + 1]) }
    }

    @Test
    fun offlineRecordIsQueuedThenSyncedWhenTheStandInIsBack() {
        abrir("Registros")
        click("Lluvia")
        // Keeps the port so the restarted server matches the stored URL.
        val port = server.port_
        server.stop()
        type("Milímetros caídos (mm)", "7")
        tap("REGISTRAR LLUVIA")
        // With the server down the record is queued locally, and the badge shows 1.
        waitFor("📱 Lluvia guardada localmente (Offline).", substring = true)
        assertEquals("1", pendientes())
        // Syncing while still offline keeps the record queued.
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        // Goes to Inicio, where the failed refresh after the replay shows its offline message.
        click("Inicio")
        waitFor("Sin conexión", substring = true) // the refresh after the replay failed too
        assertEquals("1", pendientes())

        server = StandIn(port = port)
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        // Polls until the badge text is gone, which happens once the replay has emptied the queue.
        compose.waitUntil(15_000) { pendientes() == "" }
        assertEquals(7.0, ultimo("lluvias").get("milimetros").asDouble, 0.0)
        // The stored queue is empty as well as the badge.
        assertEquals(0, runBlocking { prefs.getOfflineQueue() }.size)
    }

    @Test
    fun settingsDialogSwitchesTestsSavesAndLogsOut() {
        // Saves a V1 establishment that points at the same server, so switching to V1 in the
        // dialog has a config to load.
        runBlocking { prefs.saveEstablecimientoV1(server.url, server.token) }
        abrir()
        compose.onNodeWithContentDescription("Configuración").performClick()
        waitFor("⚙️ Ajustes")
        compose.onNodeWithText("👤 Prueba").assertExists()
        compose.onNodeWithText("Capataz").assertExists()
        compose.onNodeWithText("URL del servidor").assertTextContains(server.url)

        // Switch to V1 and back: the choice is saved and the form edits that establishment.
        click("Establecimiento V1")
        // The switch is confirmed first, then the form heading changes to V1.
        waitFor("✅ Cambiado a Establecimiento V1")
        waitFor("⚙️ Conexión del Servidor (V1)")
        waitFor("Activo: Establecimiento ICO V1") // read back from the saved config
        assertEquals("V1", runBlocking { prefs.getConfig() }.establecimientoActivo)
        click("Establecimiento V2")
        waitFor("Activo: Establecimiento ICO V2")

        // A URL that is not the web app's /exec is refused before any request.
        val otro = StandIn(token = "9999")
        try {
            // Dropping /exec gives a URL that is refused before any request is made.
            compose.onNodeWithText("URL del servidor").performTextReplacement(otro.url.removeSuffix("/exec"))
            click("Probar conexión")
            waitFor("La URL ingresada no es válida. Debe terminar en /exec", substring = true)
            compose.onNodeWithText("URL del servidor").performTextReplacement(otro.url)
            click("Probar conexión") // still the first stand-in's token
            waitFor("Token/PIN inválido")
            compose.onNodeWithText("Token").performTextReplacement("9999")
            click("Probar conexión")
            waitFor("✅ Conexión exitosa")
            // Saving follows a successful test; the message names V2 because the dialog was
            // switched back.
            click("Guardar")
            waitFor("✅ Configuración para V2 guardada con éxito.")
            val config = runBlocking { prefs.getConfig() }
            assertEquals(otro.url, config.scriptUrlV2)
            assertEquals("9999", config.tokenV2)

            // The app now talks to the other stand-in.
            server.stop()
            // The first server is already stopped, so the rainfall below can only succeed against
            // the newly saved one.
            click("Cerrar")
            compose.onNodeWithText("⚙️ Ajustes").assertDoesNotExist()
            click("Registros"); click("Lluvia")
            type("Milímetros caídos (mm)", "3")
            tap("REGISTRAR LLUVIA")
            // The typed 3 comes back as 3.0 mm.
            waitFor("Lluvia de 3.0 mm registrada", substring = true)
            assertEquals(3.0, otro.state().getAsJsonArray("lluvias").last().asJsonObject.get("milimetros").asDouble, 0.0)
        } finally {
            otro.stop()
        }

        // Logging out from the dialog returns to the login screen and clears the stored session
        // flag.
        compose.onNodeWithContentDescription("Configuración").performClick()
        click("Cerrar sesión")
        waitFor("Ingresar")
        assertFalse(runBlocking { prefs.getSession() }.isLoggedIn)
    }
}
