/*
 * Holds V2Base, the shared setup for the V2 screen tests, and V2InicioRotarTest, which checks the
 * Inicio dashboard and the Rotar form. V2Base opens the app logged in on a 400x1400 dp screen and
 * waits for the two rotation alerts. Its helpers scroll a node into view in the scrollable list
 * before tapping or typing, and read the last entry of any list in the StandIn server's state. The
 * tests act through the UI, then read the server back with lote or ultimo to confirm what was
 * actually sent.
 */
package com.sollafen.ganadera

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** V2 tests: a tall screen, logged in, the stand-in's dashboard loaded (its two due lots alert). */
@Config(qualifiers = "w400dp-h1400dp")
abstract class V2Base : AppTest() {
    /**
     * Waiting for the alert header with its count of 2 makes every test start from a loaded
     * dashboard; with a null tab it stays on the first screen.
     */
    fun abrir(tab: String? = null) {
        launchLoggedIn()
        waitFor("Alertas de rotación (2)")
        if (tab != null) click(tab)
    }

    /** The node with this text, scrolled into view in the screen's list. */
    fun nodo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        // onNode needs exactly one scrollable node on screen, and scrolling it to the match first
        // puts the returned node in view before it is clicked or typed into.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))
        return compose.onNodeWithText(text, substring)
    }

    fun tap(text: String, substring: Boolean = false) { nodo(text, substring).performClick() }
    /**
     * performTextReplacement replaces the whole field, so unlike V1SettingsTest no clearance step
     * is needed.
     */
    fun type(label: String, value: String) { nodo(label).performTextReplacement(value) }
    /**
     * Takes the i-th dropdown arrow in screen order, so index 0 is the first picker on the form
     * being shown.
     */
    fun desplegar(i: Int = 0) = compose.onAllNodes(hasContentDescription("Desplegar"))[i].performClick()
    /**
     * Reads a fresh snapshot of the server state and takes the last object of the named array,
     * which the tests treat as the record just sent.
     */
    fun ultimo(lista: String) = server.state().getAsJsonArray(lista).last().asJsonObject
}

class V2InicioRotarTest : V2Base() {
    @Test
    fun inicioShowsEstablishmentDateAlertsAndRetriesAfterAServerError() {
        abrir()
        compose.onNodeWithText("🏢 Establecimiento ICO V2").assertExists()
        // Today's date in the es-PY long form, day de month de year, is matched as a substring of
        // the dashboard's date line.
        val fecha = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("es", "PY")).format(Date())
        compose.onNodeWithText(fecha, substring = true).assertExists()
        // L01 (9 d in P04) and L03 (7 d in P05) are due (cycle 7); P01 has rested longest.
        compose.onNodeWithText("L01 — Vacas (110 cab.)").assertExists()
        compose.onNodeWithText("L03 — Novillos (59 cab.)").assertExists()
        // Both due lots get P01 as their suggested destination, so the same text appears exactly
        // twice.
        compose.onAllNodesWithText("★ P01 (38 días descanso)").assertCountEquals(2)
        // L02 is not due, so no alert line starts with it.
        compose.onNodeWithText("L02 —", substring = true).assertDoesNotExist()

        // Keeps the port so each replacement server comes back at the URL the app already stores.
        val port = server.port_
        server.stop()
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        // With the server gone, the refresh started by the sync button ends in the offline
        // message.
        waitFor("Sin conexión. Volvé a intentar cuando tengas señal.")
        server = StandIn(port = port, token = "0000") // back, but refusing the app's token
        click("Reintentar")
        waitFor("Token/PIN inválido")
        // Replaced by a server with its default token, so the third attempt succeeds and the
        // dashboard reloads.
        server.stop()
        server = StandIn(port = port)
        click("Reintentar")
        waitFor("Alertas de rotación (2)")
    }

    @Test
    fun alertButtonOpensRotarWithItsLotOriginDestinationAndHeads() {
        // L02 into P01: P03 is now the most rested paddock, and P02 the first free one (Rotar's default).
        server.send("registrarMovimiento", mapOf("idLote" to "L02", "potreroOrigen" to "P02", "potreroDestino" to "P01", "cabezas" to 45))
        // The move is sent straight to the server before the app opens, so the loaded dashboard
        // already reflects it.
        abrir()
        // Index 1 relies on the alert buttons appearing in the same order as their lots, L01
        // first.
        compose.onAllNodesWithText("ROTAR LOTE")[1].performClick() // L03's alert
        waitFor("NUEVA ROTACION")
        compose.onNodeWithText("Lote a mover").assertTextContains("L03")
        compose.onNodeWithText("De...").assertTextContains("P05")
        // Hacia is preset from the alert to the most rested paddock, P03 after the earlier move,
        // not to P02.
        compose.onNodeWithText("Hacia...").assertTextContains("P03")
        compose.onNodeWithText("59 cabezas").assertExists()
    }

    @Test
    fun rotarSendsTheMoveAndTheStandInHasTheLotInItsNewPaddock() {
        abrir("Rotar")
        // A lambda, so each call scrolls to the button again after the form above it changes.
        val aceptar = { nodo("ACEPTAR MOVIMIENTO") }
        tap("Lote a mover"); click("L03")
        compose.onNodeWithText("De...").assertTextContains("P05")
        compose.onNodeWithText("59 cabezas").assertExists()
        // Destination P02, then a lot already in P02: origin equals destination.
        tap("Hacia..."); click("P02")
        tap("Lote a mover"); click("L02")
        // Origin and destination are both P02, so the move is refused by disabling the button.
        aceptar().assertIsNotEnabled()
        tap("Lote a mover"); click("L03")
        tap("Hacia..."); click("P03")
        aceptar().assertIsEnabled()
        // Finds the counted-heads field by its current value, as the editable node whose text
        // equals that number.
        val contadas = { n: String -> compose.onAllNodes(hasSetTextAction() and hasText(n))[0] }
        // A count of zero also disables the button.
        contadas("59").performTextReplacement("0")
        aceptar().assertIsNotEnabled()
        contadas("0").performTextReplacement("59")
        tap("Ajustado (15-25 cm)")
        tap("Bajo (<40 cm)") // 30-40 cm and under 20 cm fall in it too
        type("Observaciones de la rotación (opcional)", "Agua baja en P05")
        aceptar().performClick()
        compose.onNode(hasScrollAction()).performScrollToIndex(0) // the result shows above the form
        waitFor("Rotación registrada: L03 P05 → P03 (59 cab.)")

        // The server must have moved L03 to P03 itself, not only stored the request.
        assertEquals("P03", server.lote("L03").get("potrero").asString)
        val mov = ultimo("movimientos")
        assertEquals("Ajustado (15-25 cm)", mov.get("alturaSalida").asString)
        assertEquals("Bajo (<40 cm)", mov.get("alturaEntrada").asString)
        assertEquals("Agua baja en P05", mov.get("observaciones").asString)
        // The move carries the logged-in user's name, the same Prueba shown in the settings
        // dialog.
        assertEquals("Prueba", mov.get("usuario").asString)
    }

    @Test
    fun shortfallFillsBajasWithTheReasonAndSurplusFillsExcedente() {
        abrir("Rotar")
        tap("Lote a mover"); click("L03") // 59 head in P05
        // Tapping -5 lowers the count from 59 to 54, which opens the shortfall panel for 5 head.
        tap("-5")
        waitFor("¡Fail Fast!: Faltan 5 animales en el lote")
        tap("💀 Muerto")
        // Justifying switches to Registros with the Bajas form filled from Rotar: Muerto becomes
        // the reason Muerte, plus the lot, the paddock and the 5 head.
        tap("Justificar 5 Cabezas en Bajas (Registros) →")
        waitFor("⚠️ Registro de Bajas y Faltantes")
        compose.onNodeWithText("Motivo del faltante").assertTextContains("Muerte")
        compose.onNodeWithText("Lote: L03").assertExists()
        compose.onNodeWithText("Potrero: P05").assertExists()
        compose.onNodeWithText("REGISTRAR BAJA (5 cab.)").assertExists()

        // Back on Rotar the count is still 54, so two +5 taps give 64, five over the lot's 59.
        click("Rotar")
        tap("+5"); tap("+5")
        waitFor("Sobrantes detectados: 5 animales extra en block")
        // The surplus opens the Excedente form with the lot, the paddock, a quantity of 5 and a
        // fixed observation filled in.
        tap("Registrar e Importar 5 Cabezas extra (Altas) →")
        waitFor("➕ Alta por Excedente (Diferencia de Recuento)")
        compose.onNodeWithText("Lote: L03").assertExists()
        compose.onNodeWithText("Potrero detectado: P05").assertExists()
        compose.onNodeWithText("Cantidad").assertTextContains("5")
        compose.onNodeWithText("Observaciones").assertTextContains("Excedente detectado en recuento de rotación")
    }
}
