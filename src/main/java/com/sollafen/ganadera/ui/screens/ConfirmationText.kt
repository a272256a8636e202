/*
 * Shows a confirmation message as bold green text with a check mark in front.
 */
package com.sollafen.ganadera.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sollafen.ganadera.ui.theme.statusGreen

@Composable
internal fun ConfirmationText(msg: String) {
        Text(text = "✅ $msg", modifier = Modifier.padding(10.dp), color = statusGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
