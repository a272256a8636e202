package com.sollafen.ganadera

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sollafen.ganadera.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the README's way: the real MainActivity in Robolectric (the device here), which
 * a user takes through login and the settings dialog to point it at the server given by
 * -Dpotrero.url and -Dpotrero.pin; then each main screen is written as a PNG under target/screens.
 * Not a test (surefire runs it only when asked for by name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val out = File(System.getProperty("potrero.screens") ?: "target/screens").apply { mkdirs() }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) {
        compose.onNodeWithText(label).performTextClearance()
        compose.onNodeWithText(label).performTextInput(value)
    }

    private fun shot(name: String) {
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen: ${File(out, "$name.png").absolutePath}")
    }

    @Test
    fun start() {
        val url = System.getProperty("potrero.url") ?: "http://127.0.0.1:8765/macros/s/local/exec"
        val pin = System.getProperty("potrero.pin") ?: "4567"
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shot("1-splash")
        waitFor("Ingresar")
        type("Usuario", "Prueba")
        type("Cargo", "Capataz")
        type("PIN", "0000")
        shot("2-login")
        compose.onNodeWithText("Ingresar").performClick()
        waitFor("Inicio")

        compose.onNodeWithContentDescription("Configuración").performClick()
        type("URL del servidor", url)
        type("Token", pin)
        compose.onNodeWithText("Probar conexión").performScrollTo().performClick()
        waitFor("Conexión exitosa")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()
        compose.onNodeWithText("Cerrar").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        waitFor("Rotar")
        compose.waitUntil(20_000) { compose.onAllNodesWithText("L01", substring = true).fetchSemanticsNodes().isNotEmpty() }
        shot("3-inicio")
        for ((tab, name) in listOf("Rotar" to "4-rotar", "Registros" to "5-registros", "Resumen" to "6-resumen")) {
            compose.onAllNodesWithText(tab)[0].performClick()
            shot(name)
        }
        scenario.close()
    }
}
