package com.sollafen.ganadera

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sollafen.ganadera.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the real MainActivity (and PotreroApplication) under Robolectric against a fresh stand-in
 * server; every test starts logged out, with V2 active and pointed at the stand-in, and nothing
 * else saved.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: StandIn
    var scenario: ActivityScenario<MainActivity>? = null
    val app: PotreroApplication get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.preferencesRepository

    @Before
    fun startServer() {
        server = StandIn()
        runBlocking {
            prefs.logout()
            prefs.clearConfig()
            prefs.cambiarEstablecimientoActivo("V2")
            prefs.saveConfig(server.url, server.token)
            prefs.saveOfflineQueue(emptyList())
            prefs.saveLocalMovements(emptyList())
            prefs.saveLocalLluvias(emptyList())
        }
    }

    @After
    fun stopServer() {
        scenario?.close()
        server.stop()
    }

    /** Logged in as the foreman, with the given establishment active and pointed at the stand-in. */
    fun launchLoggedIn(version: String = "V2") {
        runBlocking {
            prefs.cambiarEstablecimientoActivo(version)
            prefs.saveConfig(server.url, server.token)
            prefs.saveSession("Prueba", "Capataz")
        }
        launch()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitFor(text: String, substring: Boolean = true, timeoutMillis: Long = 15_000) {
        compose.waitUntil(timeoutMillis) {
            compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun click(text: String, substring: Boolean = false) {
        compose.onNodeWithText(text, substring = substring).performClick()
    }
}
