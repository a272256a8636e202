/*
 * Checks each Registros form end to end: it fills the form through V2Base's helpers, submits it,
 * waits for the confirmation and then reads the StandIn server's state. Head counts come from
 * cabezas, which reads the server's current lot instead of the screen, so each assertion shows
 * what the server applied. Each test also triggers its form's own refusal alongside the accepted
 * path, such as a missing value, a zero weight or a male lot for a birth.
 */
package com.sollafen.ganadera

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

/** Registros: each form sent and seen in the stand-in's state, and each form's own refusals. */
class V2RegistrosTest : V2Base() {
    /**
     * Reads the lot's heads from a fresh snapshot of the server state on every call.
     */
    private fun cabezas(lote: String) = server.lote(lote).get("cabezas").asInt

    @Test
    fun nacimientoOffersOnlyFemaleLotsAndAddsTheCalf() {
        abrir("Registros")
        waitFor("🐣 Alta por Nacimiento (Ternero/a)")
        // The birth check (female lots only) is applied by the picker: males and mixed lots are not offered.
        desplegar()
        compose.onNodeWithText("Lote L01 - Vacas").assertExists()
        compose.onNodeWithText("Lote L03 - Novillos").assertDoesNotExist()
        compose.onNodeWithText("Lote L04 - Terneros").assertDoesNotExist()
        // L02 is a female lot with 45 head, so the birth should take it to 46.
        click("Lote L02 - Vaquillas")
        tap("♀ Hembra")
        type("Caravana", "0533")
        type("Caravana madre", "0211")
        type("Peso (kg)", "30.5")
        tap("REGISTRAR NACIMIENTO")
        waitFor("🐣 Nacimiento registrado (+1 cab. en L02)")
        assertEquals(46, cabezas("L02"))
        val ev = ultimo("eventos")
        assertEquals("Alta - Nacimiento", ev.get("tipo").asString)
        assertEquals("Hembra", ev.get("sexo").asString)
        assertEquals("0533", ev.get("caravana").asString)
        assertEquals("0211", ev.get("caravanaMadre").asString)
        assertEquals(30.5, ev.get("pesoNacimiento").asDouble, 0.0)

        // The view model's own check, behind the picker: a male lot is refused and nothing is sent.
        scenario!!.onActivity { ViewModelProvider(it)[PotreroViewModel::class.java].apply { altaNacLote.value = "L03"; ejecutarAltaNacimiento() } }
        waitFor("Los nacimientos solo pueden asignarse a lotes de hembras")
        // L03 keeps its 59 head, so the refused birth changed nothing on the server.
        assertEquals(59, cabezas("L03"))
    }

    @Test
    fun nacimientoWithoutLoadedLotsIsRefused() {
        // Stopping the server before launch leaves no lots loaded, so the birth form has no female
        // lot to offer.
        server.stop()
        launchLoggedIn()
        waitFor("Sin conexión", substring = true)
        click("Registros")
        waitFor("No hay lotes de hembras cargados: no se puede registrar un nacimiento.")
        // Besides the message, the submit button stays disabled.
        nodo("REGISTRAR NACIMIENTO").assertIsNotEnabled()
    }

    @Test
    fun excedenteAndBajasAreSent() {
        abrir("Registros")
        tap("➕ Excedente")
        // On the Excedente form dropdown 0 is the lot and dropdown 1 the paddock.
        desplegar(0); click("L03")
        desplegar(1); click("P05")
        type("Cantidad", "3")
        type("Observaciones", "Aparecieron en la aguada")
        tap("REGISTRAR EXCEDENTE")
        waitFor("➕ Alta por excedente registrada (+3 cab. en L03)")
        // L03 goes from 59 to 62.
        assertEquals(62, cabezas("L03"))
        ultimo("eventos").let {
            assertEquals("Alta - Excedente", it.get("tipo").asString)
            assertEquals(3, it.get("cantidad").asInt)
            assertEquals("P05", it.get("potrero").asString)
        }

        // The Bajas form starts on L01 with the mortality cause, so 110 minus 2 gives 108.
        tap("⚠️ Bajas / Falt.")
        type("Cantidad", "2")
        type("Causa de la muerte", "Rayo")
        tap("REGISTRAR BAJA (2 cab.)")
        waitFor("⚠️ Mortandad registrada (-2 cab. en L01)")
        assertEquals(108, cabezas("L01"))
        ultimo("eventos").let {
            assertEquals("Baja - Mortandad", it.get("tipo").asString)
            assertEquals("Mortandad: Rayo (2 cab.)", it.get("detalle").asString)
        }

        // Faltante keeps the Bajas form but asks for a reason instead of a cause; L04 goes from 38
        // to 37.
        tap("Faltante")
        desplegar(0); click("L04")
        type("Cantidad", "1")
        type("Motivo del faltante", "No apareció en el recuento")
        tap("REGISTRAR BAJA (1 cab.)")
        waitFor("⚠️ Faltante por Recoluta registrada (-1 cab. en L04)")
        assertEquals(37, cabezas("L04"))
        assertEquals("Baja - Faltante", ultimo("eventos").get("tipo").asString)
    }

    @Test
    fun lluviaNeedsItsMillimetres() {
        abrir("Registros")
        click("Lluvia")
        // A first submit with the millimetres left empty must be answered with the prompt.
        tap("REGISTRAR LLUVIA")
        waitFor("Ingresá los milímetros de lluvia caídos.")
        type("Milímetros caídos (mm)", "12.5")
        type("Observación", "Chaparrón")
        tap("REGISTRAR LLUVIA")
        // Matched as a substring because the confirmation carries more text after the amount.
        waitFor("Lluvia de 12.5 mm registrada", substring = true)
        ultimo("lluvias").let {
            assertEquals(12.5, it.get("milimetros").asDouble, 0.0)
            assertEquals("Chaparrón", it.get("observaciones").asString)
        }
    }

    @Test
    fun sanidadNeedsItsDetail() {
        abrir("Registros")
        click("Sanidad/Supl.")
        // Submitting with the detail empty is refused with its own prompt.
        tap("ASENTAR ACTIVIDAD EN BITÁCORA")
        waitFor("Ingresá el detalle del evento sanitario o suplementación.")
        tap("🥩 Suplementación")
        // The lot button shows its current value, L01, and is switched to L02.
        tap("Lote: L01"); click("L02")
        type("🥩 DETALLE / DOSIS:", "Sal mineral 50 g/cab")
        type("🛒 COSTO TOTAL APLICACIÓN ($)", "150000")
        type("📝 OBSERVACIONES:", "Con agua a voluntad")
        tap("ASENTAR ACTIVIDAD EN BITÁCORA")
        waitFor("Evento 'Suplementación' registrado")
        ultimo("eventos").let {
            assertEquals("Suplementación", it.get("tipo").asString)
            assertEquals("L02", it.get("lote").asString)
            assertEquals("Sal mineral 50 g/cab", it.get("detalle").asString)
            // The cost is typed without separators and must reach the server as the integer
            // 150000.
            assertEquals(150000, it.get("costoEstimadoGs").asInt)
            assertEquals("Con agua a voluntad", it.get("observaciones").asString)
        }
    }

    @Test
    fun pesajeShowsThePreviousWeightAndGainAndRefusesZero() {
        abrir("Registros")
        click("Pesaje")
        // The form opens on L01, whose previous average weight is 420 kg.
        waitFor("Peso anterior: 420.0 kg") // L01
        type("Peso Nuevo (kg)", "0")
        tap("GUARDAR PESAJE")
        // A zero weight is refused before sending.
        waitFor("Ingresá un peso válido mayor a 0 kg.")
        desplegar(); click("L02")
        waitFor("Peso anterior: 310.0 kg")
        type("Peso Nuevo (kg)", "322")
        // The gain is 322 minus 310, shown with a sign and one decimal.
        waitFor("Ganancia: +12.0 kg")
        type("Cabezas", "20")
        tap("GUARDAR PESAJE")
        waitFor("Pesaje registrado: L02 310.0 → 322.0 kg", substring = true)
        // The server's lot now holds the new weight as its average.
        assertEquals(322.0, server.lote("L02").get("pesoPromedioKg").asDouble, 0.0)
        assertEquals(20, ultimo("pesajes").get("cabezasMuestreadas").asInt)
    }
}
