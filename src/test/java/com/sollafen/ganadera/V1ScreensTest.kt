/*
 * Checks the V1 KPIs and Lluvias tabs against the seed ranch served by `server`. Each test
 * launches logged in and opens one tab by its label. The KPI tests compare the shown totals with
 * the seed data. They also cover the error path by stopping the server and starting a new
 * `StandIn` on the same port before retrying. The rain test creates a record and edits an existing
 * one through the UI. It then checks each change both in the shown summary and in the server's
 * `lluvias` array.
 */
package com.sollafen.ganadera

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** V1 "KPIs" and "Lluvias" against the seed ranch. */
class V1ScreensTest : AppTest() {
    /**
     * `onNode` expects exactly one scrollable node. Scrolling to a matching descendant brings
     * items off screen into view before they are asserted.
     */
    private fun scrollTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performScrollTo().performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun open(tab: String) {
        launchLoggedIn("V1")
        waitFor(tab, substring = false)
        click(tab)
    }

    /**
     * Returns the server's rain records as JSON objects, in the order the server stores them.
     */
    private fun lluvias() = server.state().getAsJsonArray("lluvias").map { it.asJsonObject }

    @Test
    fun kpisShowTotalsCategoriesAndLots() {
        open("KPIs")
        waitFor("Indicadores Globales")
        // 252 head, 87,955 kg on foot (x 0.55 on the hook, x 1.95 in value), 4 lots.
        waitFor("252 cab.")
        // 87,955 × 1.95 = 171,512.25, shown as "$171512"; 87,955 × 0.55 = 48,375.25, shown as
        // "48,375 kg".
        waitFor("$171512", substring = true)
        waitFor("48,375 kg")
        waitFor("87,955 kg")
        // The individual count repeats the 252 head total.
        waitFor("252 ind.")
        waitFor("4 lotes")
        scrollTo("Vacas"); compose.onNodeWithText("110 cabezas").assertExists()
        scrollTo("Terneros"); compose.onNodeWithText("38 cabezas").assertExists()
        scrollTo("L03 — Novillos"); compose.onNodeWithText("Ubicación actual: Parcela P05").assertExists()
        scrollTo("L04 — Terneros"); compose.onNodeWithText("38 animales · Peso prom: 165.0 kg").assertExists()
    }

    @Test
    fun kpisErrorThenRetry() {
        // With the server stopped before launch, the KPI load fails and the screen shows the
        // offline message.
        server.stop()
        open("KPIs")
        waitFor("Sin conexión", substring = true)
        // The new server takes the old port, so the retry reaches it at the same address.
        server = StandIn(port = server.port_)
        click("Reintentar")
        waitFor("252 cab.")
    }

    @Test
    fun lluviasListNewRecordAndEdit() {
        open("Lluvias")
        // The seed holds 5 rain records totalling 87.0 mm.
        waitFor("5 registros · 87.0 mm acumulados")
        scrollTo("Llovizna")
        compose.onNodeWithText("6.5 mm").assertExists()

        // A new record: saving needs more than 0 mm.
        compose.onNodeWithText("Registrar Lluvia").performScrollTo().assertIsNotEnabled()
        // At 0 mm the button stays disabled; 12.5 mm enables it.
        type("🌧️ Milímetros de lluvia", "0")
        compose.onNodeWithText("Registrar Lluvia").assertIsNotEnabled()
        type("🌧️ Milímetros de lluvia", "12.5")
        compose.onNodeWithText("Registrar Lluvia").assertIsEnabled()
        // The "▼" chevron opens the paddock dropdown for the new record.
        compose.onNodeWithText("▼").performScrollTo().performClick()
        click("Retiro 2")
        type("📝 Observación (opcional)", "Chaparrón")
        click("Registrar Lluvia")
        // The confirmation appears at the top of the list, so the list is scrolled back to index
        // 0.
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        waitFor("Lluvia de 12.5 mm guardada", substring = true)
        // A new record is appended last, and its date is today in ISO form.
        val nueva = lluvias().last()
        assertEquals(12.5, nueva.get("milimetros").asDouble, 0.0)
        assertEquals("Retiro 2", nueva.get("potrero").asString)
        assertEquals("Chaparrón", nueva.get("observaciones").asString)
        assertEquals(LocalDate.now().toString(), nueva.get("fecha").asString)
        // 87.0 + 12.5 = 99.5 mm over 6 records.
        waitFor("6 registros · 99.5 mm acumulados")

        // Editing the second newest (yesterday's 6.5 mm drizzle) through its dialog.
        scrollTo("Llovizna")
        // The edit icon is located through its sibling "Llovizna" text, because each row has its
        // own "Editar" icon.
        compose.onNode(hasContentDescription("Editar") and hasAnySibling(hasText("Llovizna"))).performClick()
        waitFor("✏️ Editar Registro de Lluvia")
        type("Milímetros (mm)", "9.0")
        // Only the clickable node inside the "Potrero" field opens its menu.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Potrero", substring = false))).performClick() // its chevron
        click("Retiro 1")
        type("Observaciones / Tipo de lluvia", "Llovizna larga")
        click("Guardar")
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        waitFor("Registro de lluvia actualizado", substring = true)
        // The edited record is found by yesterday's date rather than by its position.
        val editada = lluvias().first { it.get("fecha").asString == LocalDate.now().minusDays(1).toString() }
        assertEquals(9.0, editada.get("milimetros").asDouble, 0.0)
        assertEquals("Llovizna larga", editada.get("observaciones").asString)
        assertEquals("Retiro 1", editada.get("potrero").asString)
        // 99.5 − 6.5 + 9.0 = 102.0 mm, and the count stays at 6.
        waitFor("6 registros · 102.0 mm acumulados")
    }
}
