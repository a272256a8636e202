package com.sollafen.ganadera

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The error paths the V1 screens rest on: server down, server refusals, offline records and their sync. */
@Config(qualifiers = "w360dp-h800dp")
class V1ErrorsTest : AppTest() {
    private fun open(tab: String) {
        launchLoggedIn("V1")
        waitFor(tab, substring = false)
        click(tab)
    }

    private fun restartServer() {
        server = StandIn(port = server.port_)
    }

    private fun sync() = compose.onNodeWithContentDescription("Sincronizar").performClick()

    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    @Test
    fun planLoadErrorRetriesAndPartialFailureListsItsErrors() {
        server.stop()
        open("Plan")
        waitFor("Sin conexión", substring = true)
        restartServer()
        click("Reintentar")
        waitFor("Confirmar 2 Lote/s")
        // Someone else fills L01's suggested paddock before the plan is confirmed.
        server.send("moverLote", mapOf("lote" to "L02", "destino" to "P01"))
        click("Confirmar 2 Lote/s")
        click("Sí, confirmar")
        waitFor("✅ 1 lote/s movido/s\n❌ L01: El potrero P01 está ocupado por el lote L02")
        assertEquals("P03", server.lote("L03").get("potrero").asString)
        assertEquals("P04", server.lote("L01").get("potrero").asString)
    }

    @Test
    fun lluviasWithServerDownShowTheErrorKeepTheRecordAndSyncIt() {
        server.stop()
        open("Lluvias")
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Sin conexión", substring = true)) }.isSuccess
        }
        compose.onNodeWithText("Reintentar").assertExists()
        type("🌧️ Milímetros de lluvia", "4.5")
        compose.onNodeWithText("Registrar Lluvia").performScrollTo().performClick()
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        waitFor("Lluvia guardada localmente (Offline)", substring = true)
        waitFor("1 registros · 4.5 mm acumulados")
        restartServer()
        sync()
        waitFor("6 registros · 91.5 mm acumulados")
        val lluvias = server.state().getAsJsonArray("lluvias")
        assertEquals(4.5, lluvias.last().asJsonObject.get("milimetros").asDouble, 0.0)
    }

    @Test
    fun settingsRefuseBlankUrlAndWrongTokenAndBackSavesNothing() {
        open("Ajustes")
        waitFor("Conexión con Google Sheets")
        type("URL de Apps Script", " ")
        click("Probar conexión")
        waitFor("Ingresá la URL de Apps Script (debe terminar en /exec).")
        type("URL de Apps Script", server.url)
        type("Token de autorización", "0000")
        click("Reintentar")
        waitFor("Token/PIN inválido")
        compose.onNodeWithContentDescription("Volver").performClick()
        waitFor("Elegir lote...")
        val config = runBlocking { prefs.getConfig() }
        assertEquals(server.url to "4567", config.scriptUrlV1 to config.tokenV1)
    }
}
