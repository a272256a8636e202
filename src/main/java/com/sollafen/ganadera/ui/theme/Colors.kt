/*
 * The Pascal-case spelling of the palette that some screens import, each defined from its
 * lower-case twin in Theme.kt (a file of its own, as both spellings compile to the same getters).
 */
package com.sollafen.ganadera.ui.theme

val BgMain = bgMain
val BgCard = bgCard
val BorderColor = dividerColor
val DividerColor = dividerColor
val BrandPrimary = brownPrimary
val BrandAccent = statusGreen
val BrownPrimary = brownPrimary
val BrownDark = brownDark
val BrownDarker = brownDarker
val DangerRed = statusRed
val StatusGreen = statusGreen
val StatusAmber = statusAmber
val StatusRed = statusRed
val StatusBlue = statusBlue
val TextLight = textLight
val TextMuted = textLight
val TextPrimary = brownDarker
val White = white
