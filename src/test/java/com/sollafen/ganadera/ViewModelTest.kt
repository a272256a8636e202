/*
 * Exercises PotreroViewModel directly, built by ViewModelFactory into a private ViewModelStore,
 * against the StandIn server or small HTTP servers that answer fixed JSON. Each test calls the
 * view model's methods, then polls a StateFlow with await, which idles Robolectric's main looper
 * between checks so work posted there can run. The tests cover the offline queue replay, the merge
 * of local and server rainfall, the move reason derived from counts, the plan filter and the
 * connection test. clearViewModel runs after each test to clear the store, drain the looper and
 * stop every server made by fake.
 */
package com.sollafen.ganadera

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sollafen.ganadera.data.api.DestinoMover
import com.sollafen.ganadera.data.api.LluviaItem
import com.sollafen.ganadera.data.api.LoteMover
import com.sollafen.ganadera.ui.viewmodel.PotreroViewModel
import com.sollafen.ganadera.ui.viewmodel.UiState
import com.sollafen.ganadera.ui.viewmodel.ViewModelFactory
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The view model's rules, driven directly on the real repositories (no activity). */
class ViewModelTest : AppTest() {
    /**
     * Every server started by fake, kept so the teardown can stop them.
     */
    private val fakes = mutableListOf<HttpServer>()
    /**
     * Owns the view model in place of an activity; clearing it ends the view model's scope.
     */
    private val store = ViewModelStore()

    /** Clears the view model (as the activity would) so none of its work outlives the test. */
    @After
    fun clearViewModel() {
        // Clears first so the view model's work is cancelled, then idles the looper so anything
        // queued by clearing runs before the servers go away.
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()
        // stop(0) closes each server at once without waiting for open exchanges.
        fakes.forEach { it.stop(0) }
    }

    /** A one-off script web app answering each action with a fixed JSON text (others: unknown action). */
    private fun fake(vararg answers: Pair<String, String>): String {
        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val accion = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject.get("accion").asString
            // Any other action gets ok false with an error naming it, so a fake with no ping entry
            // refuses ping.
            val body = (answers.toMap()[accion] ?: """{"ok":false,"error":"Acción desconocida: '$accion'"}""").toByteArray()
            // The status is always 200 with the exact body length; failure is only signalled
            // inside the JSON.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        fakes += http
        // The path ends in /exec so the app's URL check accepts it, while the handler ignores the
        // path.
        return "http://127.0.0.1:${http.address.port}/macros/s/fake/exec"
    }

    /**
     * Polls the flow's current value instead of collecting it, idling the main looper and sleeping
     * 10 ms between checks; on timeout it fails with the last value seen.
     */
    private fun <T> await(flow: StateFlow<T>, timeoutMillis: Long = 15_000, ok: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!ok(flow.value)) {
            check(System.currentTimeMillis() < end) { "timed out; last value: ${flow.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return flow.value
    }

    /**
     * The store returns the same instance on later calls; the helper also waits for the first V2
     * dashboard load to end, in success or error, so it does not overlap the test's own calls.
     */
    private fun viewModel() = ViewModelProvider(store, ViewModelFactory(app))[PotreroViewModel::class.java].also { vm ->
        await(vm.dashboardV2State) { it !is UiState.Loading }
    }

    private fun movimientos(): List<JsonObject> = server.state().getAsJsonArray("movimientos").map { it.asJsonObject }
    /**
     * Formats a day counted back from today as dd/MM/yyyy, the form the rainfall entries' dates
     * are compared in.
     */
    private fun dmy(daysAgo: Long) = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    @Test
    fun offlineWritesAreQueuedThenReplayedKeepingOnlyFailures() {
        val vm = viewModel()
        // Stopping the server after the view model has loaded sends every write below to the
        // offline queue.
        server.stop()
        // L01 into P02 is refused while L02 is still there; L02 leaves P02 only afterwards.
        for ((lote, hacia) in listOf(LoteMover("L01", "Vacas", 110, ubic = "P04") to "P02", LoteMover("L02", "Vaquillas", 45, ubic = "P02") to "P01")) {
            vm.onLoteSelected(lote)
            vm.setDestino(DestinoMover(id = hacia))
            vm.submitMove()
            // A queued move still reports Success, with Offline in its text.
            assertTrue(await(vm.moveResultState) { it is UiState.Success }.toString().contains("Offline"))
            vm.resetMoveResult()
        }
        vm.pesajeLote.value = "L03"; vm.pesajePesoNuevo.value = "380"
        vm.ejecutarPesajeV2()
        await(vm.pendingCount) { it == 3 } // one write at a time: encolarOffline reads, then rewrites the queue
        // The rainfall is the fourth queued write.
        vm.registrarLluvia("", 12.0, "P04", "")
        await(vm.pendingCount) { it == 4 }
        assertEquals(4, runBlocking { prefs.getOfflineQueue() }.size)
        // The two queued moves appear in the local history as not synced.
        assertEquals(2, vm.historialMovimientos.value.count { !it.sinc })

        // Restarts on the same port so the stored URL works again.
        server = StandIn(port = server.port_)
        vm.syncPendingAndRefresh()
        // The replay follows queue order: L01 into P02 is refused while L02 is still there, then
        // L02's move, the weighing and the rainfall go through, leaving one entry.
        await(vm.pendingCount) { it == 1 }
        val left = runBlocking { prefs.getOfflineQueue() }.single()
        assertEquals("movimiento" to "L01", left.tipo to left.moverLoteReq?.lote)
        assertEquals("P01", server.lote("L02").get("potrero").asString)
        assertEquals("P04", server.lote("L01").get("potrero").asString)
        assertTrue(server.state().getAsJsonArray("pesajes").any { it.asJsonObject.get("lote").asString == "L03" })
        assertTrue(server.state().getAsJsonArray("lluvias").any { it.asJsonObject.get("milimetros").asDouble == 12.0 })

        // The second replay empties the queue, so every local record is marked synced.
        vm.syncPendingAndRefresh()
        await(vm.pendingCount) { it == 0 }
        // With P02 now free, L01's retried move is accepted.
        assertEquals("P02", server.lote("L01").get("potrero").asString)
        await(vm.historialMovimientos) { list -> list.isNotEmpty() && list.all { it.sinc } }
        assertTrue(runBlocking { prefs.getLocalMovements() }.all { it.sinc })
    }

    @Test
    fun lluviasMergeServerRowsWithPendingLocalOnesWithoutDuplicates() {
        // Today's pending entry, which the server does not have.
        val nueva = LluviaItem(dmy(0), 3.0, "P01", "", sinc = false)
        runBlocking {
            prefs.saveLocalLluvias(listOf(
                nueva,
                LluviaItem(dmy(1), 6.505, "casco central", "", sinc = false), // already on the server (6.5 mm)
                LluviaItem(dmy(2), 9.0, "P02", "", sinc = true),              // synced before, gone from the server
            ))
        }
        val vm = viewModel()
        vm.fetchLluvias()
        // The first Success may hold only the three saved entries, so the wait asks for a
        // different size.
        val merged = (await(vm.lluviasState) { it is UiState.Success && it.data.size != 3 } as UiState.Success).data
        val servidor = server.send("obtenerLluvias").getAsJsonArray("resultado").size()
        // The merge keeps every server row, adds only today's pending entry, drops the synced 9 mm
        // entry that is gone from the server, and matches 6.505 mm to the server's 6.5 mm row, so
        // the size is the server's count plus one.
        assertEquals(servidor + 1, merged.size)
        // Pending entries are placed first.
        assertEquals(nueva, merged.first())
        assertTrue(merged.drop(1).all { it.sinc })
        assertEquals(1, merged.count { it.fecha == dmy(1) })
        assertTrue(merged.none { it.milimetros == 9.0 })
        // The merged list is also written back to local storage, and that may happen after the
        // state is published, hence the wait.
        await(vm.lluviasState) { runBlocking { prefs.getLocalLluvias() } == merged }

        // Without the server the saved list is shown as it is.
        server.stop()
        // Offline, fetchLluvias shows the saved merged list unchanged.
        vm.fetchLluvias()
        assertEquals(UiState.Success(merged), await(vm.lluviasState) { it !is UiState.Loading })
    }

    @Test
    fun submitMoveTakesItsReasonFromTheCounts() {
        val vm = viewModel()
        vm.fetchDatosMover()
        // The mover data supplies the lot objects passed to selectLote.
        val datos = (await(vm.datosMoverState) { it is UiState.Success } as UiState.Success).data
        val antes = movimientos().size
        // lote, destino, contado, tipo elegido -> motivo, tipoFaltante, explic enviados
        val casos = listOf(
            listOf("L01", "P01", 108, "mortandad", "Mortandad: Clima extremo (frío/lluvia)", "mortandad", "2 bajas registradas por Clima extremo (frío/lluvia)"),
            listOf("L02", "P03", 47, null, "Ingreso / Traspaso", "ingreso", "+2 cabezas adicionales integradas al lote"),
            listOf("L04", "P02", 36, null, "Recoluta: Rezagados en monte", "recoluta", "2 animales rezagados"),
            listOf("L03", "P04", 59, "mortandad", "Rotación de potrero", "mortandad", ""),
        )
        // L01 counted 108 of 110 is a shortfall of 2 with the mortality type; L02 at 47 of 45 is a
        // surplus of 2, sent as ingreso; L04 at 36 of 38 with no type chosen becomes recoluta; L03
        // at 59 of 59 is a plain rotation with an empty explanation although a type was set.
        for (c in casos) {
            vm.selectLote(datos.lotes.first { it.lote == c[0] }, datos)
            vm.setDestino(DestinoMover(id = c[1] as String))
            vm.setRecuento(c[2] as Int)
            (c[3] as String?)?.let { vm.setTipoFaltante(it) }
            vm.submitMove()
            val r = await(vm.moveResultState) { it is UiState.Success || it is UiState.Error }
            // The message includes the case and result so a failure shows which row broke; Offline
            // in the text would mean the move was queued instead of sent.
            assertTrue("$c: $r", r is UiState.Success && !r.data.contains("Offline"))
            vm.resetMoveResult()
            val m = movimientos().last()
            // m.get returns null for an absent field, so a missing value compares as null.
            assertEquals(c.drop(4), listOf("motivo", "tipoFaltante", "explic").map { m.get(it)?.asString })
            assertEquals(c[2], m.get("cabezas").asInt)
        }
        // All four moves were stored on the server.
        assertEquals(antes + 4, movimientos().size)
    }

    @Test
    fun fetchPlanKeepsDueRowsAndPreselectsThoseWithDestination() {
        // Four rows: A is flagged rotar in lower case, B has no flag but 14 days, C is OK at 13
        // days, D is flagged ROTAR.
        val plan = """{"ok":true,"resultado":[
            {"lote":"A","aviso":"rotar","dias":3,"destino":"P01"},
            {"lote":"B","aviso":"","dias":14,"destino":""},
            {"lote":"C","aviso":"OK","dias":13,"destino":"P02"},
            {"lote":"D","aviso":"ROTAR","dias":20,"destino":"P03"}]}"""
        runBlocking { prefs.saveConfig(fake("obtenerPlan" to plan), "4567") }
        val vm = viewModel()
        vm.fetchPlan()
        val items = (await(vm.planState) { it is UiState.Success } as UiState.Success).data
        // C, marked OK at 13 days, is the only row dropped.
        assertEquals(listOf("A", "B", "D"), items.map { it.lote })
        // Only kept rows with a destination are preselected, so B stays unselected.
        assertEquals(setOf("A", "D"), vm.selectedLotsForPlan.value)
    }

    @Test
    fun testConnectionChecksTheUrlThenPingsV2AndFallsBackToV1() {
        val vm = viewModel()
        val state = vm.testConnectionState
        // A blank URL fails at once, before any request, so the state is read without waiting.
        vm.testConnection("  ", "4567")
        assertTrue(state.value.toString(), (state.value as UiState.Error).message.startsWith("Ingresá la URL"))
        vm.testConnection("https://docs.google.com/spreadsheets/d/abc/edit", "4567")
        assertTrue(state.value.toString(), (state.value as UiState.Error).message.startsWith("La URL ingresada no es válida"))
        // "/dev" passes the check and reaches the server (the stand-in answers 404 off /exec).
        vm.testConnection(server.url.replace("/exec", "/dev"), "4567")
        await(state) { it is UiState.Error && it.message.startsWith("Error 404") }

        // V2 answers ping (a blank token means the default 4567): success with an empty summary.
        vm.testConnection(server.url + " ", "")
        assertEquals(0, (await(state) { it is UiState.Success } as UiState.Success).data.totalAnimales)
        // With a token the server does not accept, the state ends as the error Token/PIN inválido.
        vm.testConnection(server.url, "9999")
        await(state) { it is UiState.Error && it.message == "Token/PIN inválido" }

        // A V1 script has no ping: the summary it answers is the result.
        val v1 = fake("obtenerResumen" to """{"ok":true,"resultado":{"totalAnimales":252,"kpis":{"cabezas":252}}}""")
        vm.testConnection(v1, "4567")
        val resumen = (await(state) { it is UiState.Success } as UiState.Success).data
        assertEquals(252 to 252, resumen.totalAnimales to resumen.kpis?.cabezas)
    }
}
