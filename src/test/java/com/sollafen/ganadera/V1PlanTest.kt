package com.sollafen.ganadera

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** V1 "Plan": the lots due to rotate (L01 and L03 in the seed) with their suggested paddocks. */
// A phone-sized screen, so the first lot's card sits above the floating confirm button.
@Config(qualifiers = "w360dp-h800dp")
class V1PlanTest : AppTest() {
    private fun openPlan() {
        launchLoggedIn("V1")
        waitFor("Plan", substring = false)
        click("Plan")
        waitFor("L01 — Vacas")
    }

    private fun potrero(lote: String) = server.lote(lote).get("potrero").asString

    @Test
    fun selectNoneAllOneThenConfirmMovesThatLot() {
        openPlan()
        waitFor("★ P01")
        // Every lot with a destination starts marked: "Desmarcar" clears them, "Marcar Todos" marks them again.
        waitFor("Confirmar 2 Lote/s")
        click("Desmarcar")
        compose.onNodeWithText("Confirmar", substring = true).assertDoesNotExist()
        click("Marcar Todos")
        waitFor("Confirmar 2 Lote/s")
        click("Desmarcar")
        compose.onAllNodes(isToggleable())[0].performClick() // L01's checkbox
        click("Confirmar 1 Lote/s")
        click("Sí, confirmar")
        waitFor("1 lote/s movido/s")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("L01 — Vacas").fetchSemanticsNodes().isEmpty() }
        assertEquals("P01", potrero("L01"))
        assertEquals("P05", potrero("L03"))
    }

    @Test
    fun editarDestinoOpensMoverWithTheLot() {
        openPlan()
        compose.onAllNodesWithText("Editar destino", substring = true)[0].performClick()
        waitFor("L01 — Vacas (110 cab.)")
        waitFor("P01 (Potrero P01)")
    }
}
