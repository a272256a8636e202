/*
 * Drives the V1 Mover tab as a user would, then checks the result on the server. Each test opens
 * the tab logged in and picks a lot from the picker. It adjusts the counted heads against the
 * theoretical count, gives a cause for any shortfall and confirms. It then reads the lot, the last
 * movement and the last event back from `server.state()`. The `tap` and `type` helpers scroll a
 * node into view before acting on it, because the form is taller than the screen.
 */
package com.sollafen.ganadera

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** V1 "Mover" (the first tab): one lot moved by hand, with the chute count and its shortfall. */
class V1MoverTest : AppTest() {
    /**
     * Today's date as dd/MM/yyyy, typed into both date fields; Locale.US keeps the digits ASCII on
     * any device locale.
     */
    private val hoy = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())

    /**
     * `substring` is needed for the paddock selector, whose shown label holds more than the
     * paddock text.
     */
    private fun tap(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()

    /**
     * Clearing first replaces any prefilled value instead of appending to it; the node is looked
     * up again after the clear.
     */
    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun openMover() {
        launchLoggedIn("V1")
        waitFor("Elegir lote...")
    }

    @Test
    fun moveWithMortandadIsSentAndLandsInTheHistory() {
        openMover()
        tap("Elegir lote...")
        click("L01")
        waitFor("L01 — Vacas (110 cab.)")
        waitFor("P01 (Potrero El Bajo)") // the lot's suggested paddock comes preselected
        tap("P01 (Potrero El Bajo)", substring = true)
        click("P03 (Potrero Tajamar)")
        type("Salida del potrero (hoy)", hoy)
        type("Entrada al destino", hoy)
        // 110 + 5 = 115 gives a surplus of 5; reset brings the count back to 110; two -1 taps
        // leave 108, a shortfall of 2.
        tap("+5")
        waitFor("SOBRAN 5 CABEZAS")
        tap("Resetear a teóricas")
        waitFor("¡Las cabezas coinciden exactamente!")
        tap("-1"); tap("-1")
        waitFor("FALTAN 2 CABEZAS")
        tap("⚠️ Mortandad/Caída")
        tap("Clima extremo (frío/lluvia)")
        click("Meteorismo / Empaste")
        type("Peso Medio (kg)", "430")
        type("Notas del movimiento", "Dos caídas en la manga")
        tap("Confirmar y Guardar en Planilla")
        waitFor("¡Movimiento impactado en Google Sheets!")
        waitFor("Lote L01 movido de P04 a P03 (110 → 108 cab.)")

        // 110 − 2 = 108 heads now sit in P03 on the server.
        val lote = server.lote("L01")
        assertEquals("P03", lote.get("potrero").asString)
        assertEquals(108, lote.get("cabezas").asInt)
        // The movement's reason is "Mortandad: " followed by the cause picked in the dropdown.
        val mov = server.state().getAsJsonArray("movimientos").last().asJsonObject
        assertEquals("Mortandad: Meteorismo / Empaste", mov.get("motivo").asString)
        assertEquals(430.0, mov.get("pesoMedio").asDouble, 0.0)
        assertEquals("Dos caídas en la manga", mov.get("observaciones").asString)
        // The shortfall is also stored as a separate loss event whose quantity is the 2 missing
        // heads.
        val baja = server.state().getAsJsonArray("eventos").last().asJsonObject
        assertEquals("Baja - Mortandad", baja.get("tipo").asString)
        assertEquals(2, baja.get("cantidad").asInt)

        // The local movement history shows under KPIs.
        click("KPIs")
        waitFor("Indicadores Globales")
        // The history row may be below the fold, so the scrollable list is scrolled to it before
        // "110 → 108" is checked.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Mortandad: Meteorismo / Empaste", substring = true))
        compose.onNodeWithText("110 → 108").assertExists()
    }

    @Test
    fun recolutaShortfallIsSentAsRecoluta() {
        openMover()
        tap("Elegir lote...")
        click("L03")
        waitFor("L03 — Novillos (59 cab.)")
        // L03 has 59 heads, and one -1 leaves 58, a shortfall of 1.
        tap("-1")
        waitFor("FALTAN 1 CABEZAS")
        tap("🔄 Recoluta Directa")
        waitFor("Lote de Recoluta", substring = true)
        tap("Confirmar y Guardar en Planilla")
        waitFor("(59 → 58 cab.)")
        // No cause was picked, so the reason sent is the Recoluta default.
        assertEquals("Recoluta: Rezagados en monte", server.state().getAsJsonArray("movimientos").last().asJsonObject.get("motivo").asString)
    }

    @Test
    fun withoutLotOrDestinationTheFormSaysSo() {
        openMover()
        // Confirming with no lot selected only shows the validation message.
        tap("Confirmar y Guardar en Planilla")
        waitFor("Seleccioná un lote para rotar.")
        tap("Elegir lote...")
        click("L02")
        tap("P01 (Potrero El Bajo)", substring = true)
        // The "only remove" choice clears the destination, which triggers the second validation
        // message.
        click("— Solo sacar del potrero (sin destino) —")
        tap("Confirmar y Guardar en Planilla")
        waitFor("Seleccioná el potrero o parcela de destino.")
        // The list still holds 3 movements, so neither rejected confirm stored anything.
        assertEquals(3, server.state().getAsJsonArray("movimientos").size())
    }
}
