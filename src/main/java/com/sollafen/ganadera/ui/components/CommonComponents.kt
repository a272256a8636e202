/*
 * Pieces shared by several screens: the main top bar with its sync and settings actions, a red
 * error banner with an optional retry button, and a centered loading spinner with a message. The
 * settings icon and the retry button's content are the lambdas kept in ComposableSingletons.
 */
package com.sollafen.ganadera.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sollafen.ganadera.ui.theme.bgMain
import com.sollafen.ganadera.ui.theme.brownDarker
import com.sollafen.ganadera.ui.theme.brownPrimary
import com.sollafen.ganadera.ui.theme.statusAmber
import com.sollafen.ganadera.ui.theme.statusRed
import com.sollafen.ganadera.ui.theme.textLight
import com.sollafen.ganadera.ui.theme.white

/**
 * Barra superior de la app: título, botón de sincronización con la cantidad de registros
 * pendientes y botón de configuración.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PotreroTopBar(
    title: String,
    pendingCount: Int,
    onSettingsClick: () -> Unit,
    onCloudSyncClick: () -> Unit
) {
    TopAppBar(
        title = { Text(title, fontWeight = FontWeight.Bold, color = brownDarker, maxLines = 1) },
        actions = {
            // The badge is drawn, and the icon turns amber, only while something waits in the
            // offline queue.
            IconButton(onClick = onCloudSyncClick) {
                BadgedBox(badge = { if (pendingCount > 0) Badge { Text("$pendingCount") } }) {
                    Icon(Icons.Default.CloudSync, contentDescription = "Sincronizar", tint = if (pendingCount > 0) statusAmber else brownPrimary)
                }
            }
            IconButton(onClick = onSettingsClick, content = ComposableSingletons.CommonComponentsKt.settingsIcon)
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = bgMain)
    )
}

/**
 * Mensaje de error; el botón de reintento aparece sólo si se pasa [onRetry].
 */
@Composable
fun ErrorBanner(message: String, onRetry: (() -> Unit)? = null) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = statusRed.copy(alpha = 0.12f))
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(Icons.Default.ErrorOutline, contentDescription = null, tint = statusRed)
            Text(message, color = statusRed, fontSize = 13.sp, textAlign = TextAlign.Center)
            if (onRetry != null) {
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(containerColor = statusRed, contentColor = white),
                    content = ComposableSingletons.CommonComponentsKt.retryButtonContent
                )
            }
        }
    }
}

/**
 * Indicador de carga centrado con un mensaje debajo.
 */
@Composable
fun LoadingView(message: String) {
    Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = brownPrimary)
            Spacer(Modifier.height(12.dp))
            Text(message, color = textLight, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
