/*
 * Keeps two composable lambdas in nested objects so every caller reuses one instance instead of
 * building a new lambda on each call. One is a settings icon tinted brown. The other is the
 * content of a retry button: a small refresh icon, a gap, then bold white text.
 */
package com.sollafen.ganadera.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.white

/**
 * Singletons compartidos entre builders de `CommonComponents.kt`.
 *
 * Algunos lambdas necesitan ser referencialmente únicos entre llamadas
 * para que Compose detecte igualdad por identidad en parámetros slot.
 */
object ComposableSingletons {

    /**
     * Both values are internal, so only this module can use them. retryButtonContent has a
     * RowScope receiver, so it only fits row-style slots such as a button's content, while
     * settingsIcon takes no receiver.
     */
    object CommonComponentsKt {

        /** Ícono de configuración. */
        internal val settingsIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Settings,
                contentDescription = "Configuración",
                tint = brownPrimary
            )
        }

        /** Contenido del botón de reintento — ícono + texto. */
        internal val retryButtonContent: @Composable RowScope.() -> Unit = {
            Icon(
                Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "Reintentar",
                color = white,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
